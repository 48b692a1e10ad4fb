title=女娲遗迹
fight=41,42
record=nvwayiji

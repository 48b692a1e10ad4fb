title=长白山西
fight=43

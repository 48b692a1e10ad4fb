/*
 * Draws the battle scene's overlays and skill effects, and turns key presses into actor, target
 * and action choices for a turn-based battle. The static state byte picks the current screen: the
 * input methods write it (1, 5, 55) and the panel methods read it (30 to 32 for level-up). Each
 * Effect is started by setting its mode and step to 0, then rendered once per frame until render
 * returns false, which ends it and triggers the next change of state. activeIndex picks the acting
 * unit and targetIndex its target. phase and actionMode together decide which draw method acts, so
 * all of them can be called every frame and most return at once.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 战斗画面：战斗绘制、光标移动与按键处理
public final class BattleCanvas extends Canvas implements Runnable {
    private short[][] battleData;
    private int battleId;
    private int playerCount;
    private int enemyCount;
    /**
     * Index into unit of the acting character; moveActorCursor cycles it, and most draw methods
     * branch on unit[activeIndex].kind.
     */
    private int activeIndex;
    /**
     * Target index, cycled over 0..playerCount-1 in handleBattleInput; it also indexes enemy in
     * drawTargetEffect, and -1 means no target in updateActors.
     */
    private int targetIndex;
    /**
     * Skill slot chosen for the acting unit; it indexes skills when MP is refunded and selects
     * which effect method draws.
     */
    private int actionMode;
    private int[] order;
    /**
     * Two-element array {tileX, tileY} filled on a phase-5 confirm; updateActors copies it into
     * particleRows, so it must be set before srvShot reaches step 2.
     */
    private int[] targetTile;
    private int experience;
    private int cultivation;
    private int money;
    /**
     * Item ids dropped by the battle; negative entries are empty slots and are not listed on the
     * victory screen.
     */
    private short[] droppedItems;
    private Character[] unit;
    private Character[] enemy;
    private Vector events;
    static byte state;
    private Image background;
    private int frameCounter;
    private Image battleCursor;
    /**
     * One {x, y} pair per screen effect, indexed in parallel with effectSprites and buttonPressed.
     */
    private static int[][] anchorPositions;
    private Image[] frameImages;
    private int menuX;
    private int frameY;
    private int frameDelay;
    private int itemHeight;
    private int activeUnit;
    /**
     * Phase 3 enables the skill-effect draw methods; phase 5 switches confirm to the
     * tile-targeting path.
     */
    private int phase;
    private Animation cursorAnim;
    private int animFrame;
    private int cursorX;
    private int cursorY;
    private Animation anCursor;
    /**
     * Toggles between 0 and 1 each frame to pick one of the two frames of the level-up cursor
     * cell.
     */
    private int cardOffset;
    /**
     * Level-up grid cell from 1 to 9; 0 leaves the cursor at its default spot.
     */
    private int delayTicks;
    private int damage;
    /**
     * Tick counter from 0 to 45 while fadingOut; it also sets the colour and width of the
     * countdown bar.
     */
    private int combo;
    private boolean fadingOut;
    private Image panelImage;
    private Effect[] effectSprites;
    /**
     * Start flags for effectSprites; drawEffects clears each flag when its effect finishes.
     */
    private boolean[] buttonPressed;
    private Effect srvShot;
    private Effect action1;
    private boolean needsUpdate;
    private Effect attackCursor;
    private Effect effectMistMove;
    private Effect effBottom;
    private Effect effectDistToTarget;
    /**
     * True while the ping effect plays at the actor, false while it plays at the target.
     */
    private boolean canMove;
    private Effect effectAttack;
    private Effect effMotion2b;
    private Effect action4;
    private boolean actionLocked;
    private int effectX;
    private int effectY;
    private int effectTimer;
    private int[] iceX;
    private int[] iceY;
    private int[] effectIdx;
    private boolean[] effectDone;
    private int effectCount;
    private int[] particleRows;
    private Effect currentButton;
    /**
     * Set once the closing effect for a kind-2 unit has started, so checkEndTurn starts it only
     * once.
     */
    private boolean srvShotPhase2;
    /**
     * Rows 0 to 2 are characters; columns 0 to 4 are level, health, qi, attack and defense, shown
     * before and after the level-up.
     */
    private int[][] baseStats;
    private int[][] upgradedStats;

    /**
     * Plays srvShot over each player unit in state 11. At step 2 it builds two particle slots at
     * the target, offset (-10, -30), and shows the first damage number. At step 4 it shows the
     * second. When the shot finishes, the unit returns to state 0 and the current actor's action
     * starts again.
     */
    private void updateActors(Graphics graphics) {
        for (int k = 0; k < playerCount; k++) {
            if (unit[k].state != 11)
                continue;
            boolean playing = srvShot.render(graphics, unit[k].drawX, unit[k].drawY);
            if (srvShot.step == 2) {
                effectCount = 2;
                int[] tile = this.targetTile;
                iceX  = new int[effectCount];
                iceY  = new int[effectCount];
                effectIdx = new int[effectCount];
                effectDone = new boolean[effectCount];
                particleRows = new int[effectCount];
                for (int i = 0; i < effectCount; i++) {
                    effectDone[i] = false;
                    // With no target the particle arrays keep their default zeros. Otherwise
                    // particleRows becomes {tileX, tileY} from targetTile.
                    if (targetIndex != -1) {
                        particleRows[i] = tile[i];
                        iceX[i] = unit[targetIndex].drawX - 10;
                        iceY[i] = unit[targetIndex].drawY - 30;
                    }
                }
                showDamageNumber(0);
            } else if (srvShot.step == 4) {
                showDamageNumber(1);
            }
            // 动画播放完毕：清除状态 11→0，回到当前角色的行动
            if (!playing) {
                unit[k].setState((byte) 0);
                unit[k].state = 0;
                // The skill result is applied before beginPlayerAction, so the resumed action sees
                // its effect.
                applyPlayerSkill(5, 0);
                beginPlayerAction(activeIndex);
            }
        }
    }

    // 根据角色类型和当前动作状态，检查动画是否播放完毕
    // 播放完毕后设置 state=8 结束回合
    private void checkEndTurn(Graphics g) {
        // Ends the turn by moving the unit from state 10 to 8 once actionMode 6 is done. Kinds 0
        // and 1 end at once; kind 0 tests and updates unit[0], not unit[activeIndex]. Kind 2 first
        // starts currentButton and finishes only when that effect stops playing.
        switch (unit[activeIndex].kind) {
            case 0:
                if (actionMode == 6 && unit[0].state == 10) {
                    drawSprites(g);
                    unit[0].animId = 10;
                    unit[0].state = 8;
                }
                return;
            case 1:
                if (actionMode == 6 && unit[activeIndex].state == 10) {
                    drawSprites(g);
                    unit[activeIndex].setState((byte) 13);
                    unit[activeIndex].state = 8;
                }
                return;
            case 2: // 带结束特效序列
                if (actionMode == 6 && unit[activeIndex].state == 10) {
                    if (srvShotPhase2) {
                        drawSprites(g);
                        boolean playing;
                        // The closing effect is drawn at the fixed point (200, 163) each frame
                        // until render returns false.
                        if (!(playing = currentButton.render(g, 200, 163))) {
                            unit[activeIndex].setState((byte) 10);
                            unit[activeIndex].state = 8;
                        }
                        return;
                    }
                    // 启动结束特效
                    srvShotPhase2 = true;
                    currentButton.mode = 1;
                    currentButton.step = 0;
                }
                return;
        }
    }

    private void drawEffects(Graphics g) {
        // 播放所有已触发的屏幕特效
        int i = 0;
        boolean playing = false;

        // The loop runs over buttonPressed, so effectSprites and anchorPositions need at least as
        // many entries.
        for (; i != buttonPressed.length; i++) {
            if (buttonPressed[i]) {
                if (!(playing = effectSprites[i].render(g,
                        anchorPositions[i][0],
                        anchorPositions[i][1]))) {
                    buttonPressed[i] = false; // 动画结束，清除标志
                }
            }
        }
    }

    // 动画 7 的特定帧：黑色全屏背景上重绘角色
    private void drawOverlay(Graphics g) {
        // Blanks a 240 by 320 area to black and redraws the sprites on animation 7. Kind 1 tests
        // teams 2 to 4 on unit[1]; kinds 0 and 2 test teams 3 to 5 on unit[0] and unit[2].
        switch (unit[activeIndex].kind) {
            case 0:
                if (unit[activeIndex].animId == 7 &&
                        (unit[0].team == 3 || unit[0].team == 4 ||
                                unit[0].team == 5)) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    drawSprites(g);
                }
                return;
            case 1:
                if (unit[activeIndex].animId == 7 &&
                        (unit[1].team == 2 || unit[1].team == 3 ||
                                unit[1].team == 4)) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    drawSprites(g);
                }
                return;
            case 2:
                if (unit[activeIndex].animId == 7 &&
                        (unit[2].team == 3 || unit[2].team == 4 ||
                                unit[2].team == 5)) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    drawSprites(g);
                }
                return;
        }
    }

    private void drawTargetEffect(Graphics g) {
        boolean playing;
        // This draws at enemy[targetIndex], so the target must be a valid enemy index here. The
        // flag drops once the effect ends.
        if (!(playing = action1.render(g, enemy[targetIndex].drawX, enemy[targetIndex].drawY))) {
            needsUpdate = false; // 动画结束
        }
    }

    private void drawIdleEffect(Graphics g) {
        // For a kind-2 actor in phase 3, actionModes 0 to 4 map to drawIdleEffect, drawPingEffect,
        // drawRowEffects, drawMissEffect and drawHitEffect.
        if (unit[activeIndex].kind != 2 || phase != 3 || actionMode != 0) {
            return;
        }
        // 在当前角色位置播放特效
        action4.render(g, unit[activeIndex].drawX, unit[activeIndex].drawY);
    }

    private void drawHitEffect(Graphics g) {
        if (unit[activeIndex].kind != 2 || phase != 3 || actionMode != 4) {
            return;
        }
        // 在目标上方播放特效
        effMotion2b.render(g, unit[targetIndex].drawX, unit[targetIndex].drawY - 20);
    }

    private void drawMissEffect(Graphics g) {
        if (unit[activeIndex].kind != 2 || phase != 3 || actionMode != 3) {
            return;
        }
        // 在目标位置播放特效
        effBottom.render(g, unit[targetIndex].drawX, unit[targetIndex].drawY);
    }

    private void drawRowEffects(Graphics g) {
        if (unit[activeIndex].kind != 2 || phase != 3 || actionMode != 2) {
            return;
        }
        // loopIncrement 达到 (enemyCount-1) 时标记最后一个并重置
        int loopIncrement = 0;
        boolean loopEnd;
        for (int i = 0; i < enemyCount; i++) {
            loopEnd = (loopIncrement == enemyCount - 1);
            if (loopEnd) {
                loopIncrement = 0;
            }
            loopIncrement++;
            // 在每个敌方位置播放特效
            effectAttack.render(g, enemy[i].drawX, enemy[i].drawY, loopEnd);
        }
    }

    private void drawPingEffect(Graphics g) {
        // 在自身位置和目标位置交替播放特效
        if (unit[activeIndex].kind != 2 || phase != 3 || actionMode != 1) {
            return;
        }

        // The ping bounces between actor and target. When one end's effect finishes, it restarts
        // at step 0 at the other end, in mode 1 toward the target and mode 0 back to the actor,
        // both 35 pixels above the draw point.
        if (canMove) {
            // 在自身位置播放特效
            boolean af;
            if (!(af = effectDistToTarget.render(g, unit[activeIndex].drawX, unit[activeIndex].drawY - 35))) {
                canMove = false;
                effectDistToTarget.mode = 1;
                effectDistToTarget.step = 0;
            }
        } else {
            // 在目标位置播放特效
            boolean af;
            if (!(af = effectDistToTarget.render(g, unit[targetIndex].drawX, unit[targetIndex].drawY - 35))) {
                canMove = true;
                effectDistToTarget.mode = 0;
                effectDistToTarget.step = 0;
            }
        }
    }

    private void drawHealEffect(Graphics g) {
        // For a kind-1 actor in phase 3, actionMode 4 draws here, 3 draws in drawSpreadEffects,
        // and 0, 1 and 6 draw in drawUnitSprites.
        if (unit[activeIndex].kind != 1 || phase != 3 || actionMode != 4) {
            return;
        }
        // 在目标位置播放特效
        effectMistMove.render(g, unit[targetIndex].drawX, unit[targetIndex].drawY);
    }

    private void drawSpreadEffects(Graphics g) {
        if (unit[activeIndex].kind != 1 || phase != 3 || actionMode != 3) {
            return;
        }
        // Same last-draw flag as drawRowEffects: only the final enemy's render gets true.
        int loopIncrement = 0;
        boolean loopEnd = false;
        for (int i = 0; i < enemyCount; i++) {
            loopEnd = (loopIncrement == enemyCount - 1);
            if (loopEnd) {
                loopIncrement = 0;
            }
            loopIncrement++;
            // 在每个敌方位置播放特效
            attackCursor.render(g, enemy[i].drawX, enemy[i].drawY, loopEnd);
        }
    }

    private void drawUnitSprites(Graphics g) {
        if (unit[activeIndex].kind != 1 || phase != 3) {
            return;
        }
        // actionLocked stops all kind-1 srvShot drawing here. srvShot is the same Effect that
        // updateActors plays for state-11 units.
        if (actionLocked) {
            return;
        }

        int loopIncrement = 0;
        boolean loopEnd = false;
        switch (actionMode) {
            case 0:
                // 在每个己方角色位置播放特效
                for (int i = 0; i < playerCount; i++) {
                    // Modes 0 and 6 draw over every player unit, with the flag true only on the
                    // last one.
                    loopEnd = (loopIncrement == playerCount - 1);
                    if (loopEnd) {
                        loopIncrement = 0;
                    }
                    loopIncrement++;
                    srvShot.render(g, unit[i].drawX, unit[i].drawY, loopEnd);
                }
                return;
            case 1:
                // 在目标位置播放特效
                srvShot.render(g, unit[targetIndex].drawX, unit[targetIndex].drawY);
                return;
            case 6:
                // 在每个己方角色位置播放特效
                for (int i = 0; i < playerCount; i++) {
                    loopEnd = (loopIncrement == playerCount - 1);
                    if (loopEnd) {
                        loopIncrement = 0;
                    }
                    loopIncrement++;
                    srvShot.render(g, unit[i].drawX, unit[i].drawY, loopEnd);
                }
                return;
        }
    }



    /**
     * While fadingOut, combo counts up once per call. Starting from 0, the call that finds it at
     * 45 ends the fade and clears combo and damage. When not fading, every call restarts the
     * actor's action.
     */
    private void updateFadeTimer() {
        if (fadingOut) {
            if (combo < 45) {
                combo++;
                return;
            } else {
                // 计时结束：重置计时与显示
                fadingOut = false;
                combo = 0;
                damage = 0;
                return;
            }
        } else {
            beginPlayerAction(activeIndex);
        }
    }

    private void drawLevelUpPanel(Graphics g) {
        int frame = 32;
        int temp = 56;
        // Cells run left to right, three per row, each 58 pixels apart. For delayTicks 5: column
        // (5-1)%3 = 1 gives x = 32 + 29 + 58 - frameWidth/2, and row 1 + 4/3 = 2 gives y = 56 +
        // 116 = 172.
        if (delayTicks > 0) {
            // 光标停在 3 列网格中的第 delayTicks 格
            frame = 32 + (29 + 58 * ((delayTicks - 1) % 3) - anCursor.frameWidth / 2);
            temp = 56 + 58 * (1 + (delayTicks - 1) / 3);
        }
        // 面板居中
        int center_x = ((240
                - panelImage.getWidth())
                / 2);
        int center_y = ((320
                - panelImage.getHeight())
                / 2);
        DrawUtil.drawImage(g, panelImage, center_x, center_y, 0);
        // 倒计时条颜色：绿 → 黄 → 红
        int left_color_sel;
        if (combo < 15) {
            left_color_sel = 65280;
        } else if (combo < 30) {
            left_color_sel = 16776960;
        } else {
            left_color_sel = 16711680;
        }
        // The bar shrinks from 60 pixels to 0 as combo goes from 0 to 45; at combo 15 it is 60 -
        // 20 = 40 wide.
        DrawUtil.drawBar(g, left_color_sel, center_x + 8, center_y + 3, 60 - 60 * combo / 45, 4);
        // Each cell has two frames, 2*delayTicks and 2*delayTicks + 1; for cell 5 these are frames
        // 10 and 11.
        anCursor.draw(g, (delayTicks << 1) + cardOffset, frame, temp);
        // 光标帧在 0 和 1 之间切换
        if (cardOffset > 0) {
            cardOffset = 0;
        } else {
            cardOffset += 1;
        }
    }

    // 游标随机停在一个格子上 (1..9)
    private void rollRandomSlot() {
        // The drawn cell and its frame pair both come from this value in drawLevelUpPanel.
        delayTicks = DrawUtil.randomInt(1, 9);
    }

    // 升级属性显示面板：升级前 --> 升级后
    private void drawUpgradeStats(Graphics g) {
        DrawUtil.drawRegion(g, KeyState.iconSheet, KeyState.iconSheetY,
                32, 32, 11, 15);
        String flag = null;
        int update_ndx = 0;
        // Only states 30, 31 and 32 set a title and a stats row, as rows 0 to 2 of baseStats and
        // upgradedStats.
        switch (state) {
            case 30:
                flag = "恭喜白若飞升级";
                update_ndx = 0;
                break;
            case 31:
                flag = "恭喜李玉儿升级";
                update_ndx = 1;
                break;
            case 32:
                flag = "恭喜林可欣升级";
                update_ndx = 2;
                break;
        }
        // 标题居中
        DrawUtil.drawText(g, flag,
                (240
                        - KeyState.font.stringWidth
                        (flag)) / 2,
                36, 0);
        int center_x = 120;
        int center_y = 60;
        int ndx_row = update_ndx;
        // Each line shows the old and new value of one stats column, stepping down 20 pixels from
        // y 120.
        DrawUtil.drawText(g, "级：" + baseStats[ndx_row][0] + " --> " + upgradedStats[ndx_row][0],
                60, 120, 0);
        DrawUtil.drawText(g, "血：" + baseStats[ndx_row][1] + " --> " + upgradedStats[ndx_row][1],
                60, 140, 0);
        DrawUtil.drawText(g, "气：" + baseStats[ndx_row][2] + " --> " + upgradedStats[ndx_row][2],
                60, 160, 0);
        DrawUtil.drawText(g, "攻：" + baseStats[ndx_row][3] + " --> " + upgradedStats[ndx_row][3],
                60, 180, 0);
        DrawUtil.drawText(g, "防：" + baseStats[ndx_row][4] + " --> " + upgradedStats[ndx_row][4],
                60, 200, 0);
    }

    // 胜利屏幕渲染
    private void drawVictoryScreen(Graphics g) {
        DrawUtil.drawRegion(g, KeyState.iconSheet, KeyState.iconSheetY,
                32, 32, 11, 15);
        // 标题
        DrawUtil.drawTextAnchored(g, "战斗胜利", 120, 36, 0,
                Graphics.HCENTER
                        | Graphics.TOP);
        // 信息
        DrawUtil.drawText(g, "经验：" + experience,
                60, 106, 0);
        DrawUtil.drawText(g, "修为：" + cultivation,
                60, 126, 0);
        DrawUtil.drawText(g, "金钱：" + money,
                60, 146, 0);
        DrawUtil.drawText(g, "物品：", 60, 166, 0);
        // 掉落的道具（负值为空）
        int idx = 0;
        int calc_quest_p2 = 0;
        // The loops end only through the return, once the index passes the end of droppedItems; an
        // empty array draws no items.
        while (true) {
            while (true) {
                if (calc_quest_p2 >= droppedItems.length)
                    return;

                if (droppedItems[calc_quest_p2] >= 0) {
                    int xPos = 60 + KeyState.font.stringWidth("物品：");
                    int yPos = 106 + 20 * (3 + idx);
                    DrawUtil.drawText(g,
                            Tools.itemName((int) droppedItems[calc_quest_p2]),
                            xPos, yPos, 0);
                    idx++;
                }
                calc_quest_p2++;
            }
        }
    }

    // 战败屏幕渲染
    private static void drawDefeatScreen(Graphics g) {
        // Static because it uses only the shared sheet and font; both lines are centred in red by
        // font width.
        DrawUtil.drawRegion(g, KeyState.iconSheet, KeyState.iconSheetY,
                32, 32, 11, 15);
        // 信息
        g.setColor(16711680);
        g.drawString("战斗失败",
                ((240
                        - KeyState.font.stringWidth
                        ("战斗失败")) / 2),
                140, 0);
        g.drawString("是否发送短信复活",
                ((240
                        - KeyState.font.stringWidth
                        ("是否发送短信复活")) / 2),
                160, 0);
    }

    // 绘制地图、光标动画及七个格子的图块
    private void drawScrollingBackground(Graphics g) {
        // 光标在各个位置上的偏移
        int[][] CURSOR_OFFSETS = {{18, -16}, {-30, 14}, {-24, 58}, {22, 74}, {60, 54}, {62, 12}, {17, 26}};
        // frameImages[2] is the board and activeUnit, from 0 to 6, picks the cursor's offset, so
        // activeUnit must stay within the seven entries.
        g.drawImage(frameImages[2], menuX, frameY, 0);
        cursorAnim.draw(g, animFrame, menuX + 42 + CURSOR_OFFSETS[activeUnit][0], frameY + 60 + CURSOR_OFFSETS[activeUnit][1]);
        // 每个格子从图块条中裁出对应的一块
        Graphics g_g = g;
        // Each cell clips a frameDelay-wide window and shifts frameImages[3] left by a multiple of
        // frameDelay, so the window shows that strip cell. The first window shows cell 4 and the
        // others cells 0, 6, 5, 1, 2 and 3. The clip stays set to the last window when the method
        // returns.
        g_g.setClip(menuX + 48, frameY
                - 3, frameDelay, itemHeight);
        g_g.drawImage(frameImages[3], menuX + 48 - (frameDelay << 2), frameY
                - 3, 0);
        g_g.setClip(menuX, frameY
                + 24, frameDelay, itemHeight);
        g_g.drawImage(frameImages[3], menuX, frameY
                + 24, 0);
        g_g.setClip(menuX + 5, frameY
                + 72, frameDelay, itemHeight);
        g_g.drawImage(frameImages[3], menuX + 5
                - (frameDelay * 6), frameY
                + 72, 0);
        g_g.setClip(menuX + 50, frameY
                + 88, frameDelay, itemHeight);
        g_g.drawImage(frameImages[3], menuX + 50
                - (frameDelay * 5), frameY
                + 88, 0);
        g_g.setClip(menuX + 89, frameY
                + 68, frameDelay, itemHeight);
        g_g.drawImage(frameImages[3], menuX + 89
                - frameDelay, frameY
                + 68, 0);
        g_g.setClip(menuX + 91, frameY
                + 22, frameDelay, itemHeight);
        g_g.drawImage(frameImages[3], menuX + 91
                - (frameDelay << 1), frameY
                + 22, 0);
        g_g.setClip(menuX + 47, frameY
                + 40, frameDelay, itemHeight);
        g_g.drawImage(frameImages[3], menuX + 47
                - (frameDelay * 3), frameY
                + 40, 0);


        // 更新动画帧
        animFrame++;
        if (animFrame >= cursorAnim.frameCount) {
            animFrame = 0;
        }
    }

    // 角色选择光标移动
    // 按方向键在角色列表中上下移动选择
    private void moveActorCursor() {
        // 向上移动
        if (KeyState.isUp()) {
            int temp = activeIndex;
            if (activeIndex > 0) {
                activeIndex = activeIndex - 1;
            } else {
                activeIndex = playerCount - 1;
            }

            // 跳过已倒下的角色；只剩一个时回到原位
            if (!unit[activeIndex].active) {
                activeIndex = (countActivePlayers() == 1) ? temp :
                        ((activeIndex > 0) ? activeIndex - 1 : playerCount - 1);
            }
        }
        // 向下移动
        else if (KeyState.isDown()) {
            int temp = activeIndex;
            if (activeIndex < playerCount - 1) {
                activeIndex = activeIndex + 1;
            } else {
                activeIndex = 0;
            }

            // 跳过已倒下的角色；只剩一个时回到原位
            if (!unit[activeIndex].active) {
                // The down branch keeps the old index when countActiveEnemies returns 1, while the
                // up branch tests countActivePlayers.
                activeIndex = (countActiveEnemies() == 1) ? temp :
                        ((activeIndex < playerCount - 1) ? activeIndex + 1 : 0);
            }
        }
        // 确认选择
        else if (KeyState.isFire() || KeyState.isAction()) {
            // A unit that is not depleted opens the action menu (state 1) with the cursor reset to
            // slot 0; a depleted one goes to state 55.
            if (!unit[activeIndex].isDepleted()) {
                state = 1;
                activeUnit = 0;
            } else {
                state = 55;
            }
        }
    }

    // 战斗操作控制
    // 玩家按键控制，可以进行选择行动目标等操作
    private void handleBattleInput() {
        if (KeyState.isUp()) {
            // 向上移动目标选择
            if (phase == 5) {
                // 格子类型为 11 时直接移动，不跳过已倒下的角色
                if (Tools.tileType(Tools.pickTile(Tools.map, Animator.baseIndex + Animator.offset,
                        1, true, this.activeIndex)) == 11) {
                    this.targetIndex =
                            (this.targetIndex > 0) ? this.targetIndex - 1 : this.playerCount - 1;
                } else {
                    int savedIndex = this.targetIndex;
                    if (this.targetIndex > 0) {
                        this.targetIndex--;
                    } else {
                        this.targetIndex = this.playerCount - 1;
                    }

                    // 跳过已倒下的角色；只剩一个时回到原位
                    if (!unit[this.targetIndex].active) {
                        this.targetIndex = (countActivePlayers() == 1) ? savedIndex :
                                ((this.targetIndex > 0) ? this.targetIndex - 1 : this.playerCount - 1);
                    }
                }
            }
            else {
                int savedIndex = this.targetIndex;
                if (this.targetIndex > 0) {
                    this.targetIndex--;
                } else {
                    this.targetIndex = this.playerCount - 1;
                }

                // 跳过已倒下的角色；只剩一个时回到原位
                if (!unit[this.targetIndex].active) {
                    this.targetIndex = (countActivePlayers() == 1) ? savedIndex :
                            ((this.targetIndex > 0) ? this.targetIndex - 1 : this.playerCount - 1);
                }
            }
        } else if (KeyState.isDown()) {
            // 向下移动目标选择
            if (phase == 5) {
                // 格子类型为 11 时直接移动，不跳过已倒下的角色
                if (Tools.tileType(Tools.pickTile(Tools.map, Animator.baseIndex + Animator.offset,
                        1, true, this.activeIndex)) == 11) {
                    this.targetIndex =
                            (this.targetIndex < this.playerCount - 1) ? this.targetIndex + 1 : 0;
                } else {
                    int savedIndex = this.targetIndex;
                    if (this.targetIndex < this.playerCount - 1) {
                        this.targetIndex++;
                    } else {
                        this.targetIndex = 0;
                    }

                    // 跳过已倒下的角色；只剩一个时回到原位
                    if (!unit[this.targetIndex].active) {
                        this.targetIndex = (countActivePlayers() == 1) ? savedIndex :
                                ((this.targetIndex < this.playerCount - 1) ? this.targetIndex + 1 : 0);
                    }
                }
            }
            else {
                int savedIndex = this.targetIndex;
                if (this.targetIndex < this.playerCount - 1) {
                    this.targetIndex++;
                } else {
                    this.targetIndex = 0;
                }

                // 跳过已倒下的角色；只剩一个时回到原位
                if (!unit[this.targetIndex].active) {
                    this.targetIndex = (countActivePlayers() == 1) ? savedIndex :
                            ((this.targetIndex < this.playerCount - 1) ? this.targetIndex + 1 : 0);
                }
            }
        }
        // 确认行动
        else if (KeyState.isFire() || KeyState.isAction()) {
            // Tile confirm stores the chosen tile, puts the target in state 11 and restarts
            // srvShot for updateActors. It returns without applySkillEffect or resetting Animator.
            if (phase == 5) {
                short tile = Tools.pickTile(Tools.map, Animator.baseIndex + Animator.offset,
                        1, true, 0);
                this.targetTile = new int[2];
                this.targetTile[0] = Tools.tileX(tile);
                this.targetTile[1] = Tools.tileY(tile);

                unit[this.targetIndex].setState((byte) 0);
                unit[this.targetIndex].state = 11;
                srvShot.mode = 1;
                srvShot.step = 0;
                unit[activeIndex].spendReserve();
                state = 5;
                return;
            }
            // The skill effect is applied before the kind-specific action is set, and reserve is
            // spent after it, for every kind.
            applySkillEffect();
            switch (unit[activeIndex].kind) {
                case 0:
                    setDefaultAction();
                    break;
                case 1:
                    setPlayerAction();
                    break;
                case 2:
                    setEnemyAction();
                    break;
            }
            unit[activeIndex].spendReserve();
            state = 5;
            // The Animator cursor resets only on this path, so the next menu opens at row 0.
            Animator.offset = 0;
            Animator.row = 0;
        } else if (KeyState.isSelect()) {
            // 返回：阶段 3 时退还技能消耗
            if (phase == 3) {
                // In phase 3 backing out returns the chosen skill's MP and resets the Animator
                // cursor; every back-out returns to state 1.
                unit[activeIndex].changeMp(
                        Calc.skillMp(unit[activeIndex].skills[actionMode]));
                Animator.baseIndex = 0;
                Animator.offset = 0;
            }

            state = 1;
        }
    }
}

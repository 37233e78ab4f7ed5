/*
 * Models the player in battle as a Unit. It keeps an experience gauge, gold, a table of inventory
 * rows, a list of reward entries, six skill slots with cooldown timers and a queue of on-screen
 * messages. onTick turns a held key or a packed touch point into one of several outcomes: a move
 * direction, a skill cast through game.logic.applyEffect, potion use, a turn, or a return to the
 * menu. tryAction then steps the unit with game.nextStep unless another unit with frames stands on
 * the target point. addReward is the single path through which gold, item rows, stock rows and
 * reward entries change, and it feeds addMessage and advanceQuests. slotIndices is first allocated
 * by reset or presetLoadout, so one of them runs before onTick or paintHud reads it.
 */
package game.battle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScene extends Unit {
    /**
     * Cached from game.data in the constructor, so screen and game.data refer to the same tables.
     */
    private DataTables screen;
    /**
     * Cooldown counter per slot, set to (cooldown - reduction) * 1000 / 50 when that slot's skill
     * fires. onTick marks the skill ready again only when it reads this as 0.
     */
    protected int[] slotTimers = new int[6];
    /**
     * Skill index bound to each of the six slots, or -1 for an empty slot. onTick binds keys '1',
     * '3', '7', '9', '*' and '#' to slots 0 through 5.
     */
    protected byte[] slotIndices;
    /**
     * Consumed by the '5' handler during action 3, where it advances state[12] once and is then
     * cleared.
     */
    protected boolean pendingTurn;
    /**
     * Holds short[10] entries that addReward appends for categories other than 4, 5 and 6.
     */
    protected Vector rewardItems = new Vector();
    protected short[][] slotTable = new short[6][10];
    /**
     * Each row holds its own index, 0, a count that addReward caps at 99, and a field from the
     * record. Rows 0-3 and 4-7 are the two stock groups whose counts paintHud sums. Item rows
     * start at itemOffset.
     */
    protected short[][] inventory = new short[150][4];
    protected short[][] stockTable;
    protected short stamina;
    protected short[][] reserveTable;
    protected short bonusPoints;
    protected short[][] resultTable;
    protected short comboCount;
    /**
     * addReward and canAfford read these two offsets through game.player rather than through this
     * object.
     */
    protected short itemOffset = 52, stockBase = 139, cursorX = 147, cursorY = 174;
    protected short maxActive;
    protected short selectedSlot = 0;
    protected short[][] shopTable = new short[40][4];
    /**
     * Element 0 is the current experience and element 1 the threshold for the next level. paintHud
     * draws their ratio.
     */
    protected int[] expGauge = new int[] {0, 100};
    protected Vector messages = new Vector();
    /**
     * addReward clamps gains to at most 999999.
     */
    protected int gold = 0;
    protected short level = 0;
    /**
     * paintHud draws element 1 over element 0 as a 50-pixel bar while statusTimer is positive.
     */
    protected int[] progressBars = new int[5];
    protected String statusText;
    /**
     * Counted down once per onTick; game.alertShown is cleared on the tick it reaches 0.
     */
    protected byte statusTimer = 0;
    protected byte pendingDirection = -1;
    protected byte mode = 0;
    protected byte selectedIndex = 0;
    protected short turnCount = 0;
    protected short[] buffer = new short[4];
    protected boolean paused = false;
    protected boolean hidden = false;
    protected short hitCount = 0;
    protected byte hitWindow = 0;
    /**
     * While this stays at 10, key '0' only shows a dialog instead of calling
     * game.logic.processTurn.
     */
    protected short flightLevel = 10;
    protected boolean dialogOpen = false;
    protected short retryCount = 0;
    protected boolean autoMode = false;
    protected short cooldown2 = 0;
    protected boolean locked = false;
    protected short tick = 0;
    protected boolean shaking = false;
    protected short delay = 0;
    protected boolean flashing = false;
    protected short pulse = 0;
    protected boolean selected = false;
    protected short frame = 0;
    protected byte difficulty;
    protected short filterType;
    protected byte rank2 = 0;
    protected boolean ready = false;
    /**
     * markTab searches rows by column 0 and sets column 3 to 1 on the first match.
     */
    protected byte[][] tabTable = {{1, 5, 28, 2}, {12, 18, 13, 0}};
    Unit linkedUnit;
    // inventory rows in use, and the count of stock ids from stockBase on
    protected short activeCount;
    protected short span = 8;
    // set by event scripts
    protected boolean eventFlag, skill4Unlocked, skill5Unlocked, skill6Unlocked, skill7Unlocked,
            skill8Unlocked, skill9Unlocked;
    protected int moveTimer, animTimer;

    /**
     * Non-raw experience is multiplied by screen.expBonus[1] + 1, and perk 6 adds twice the
     * experience times its value percent. For example, 10 experience with expBonus[1] = 1 and perk
     * value 50 gives 20 + 10 * 2 * 50 / 100 = 30. Raw experience is added unchanged. The loop then
     * carries the surplus over through as many level-ups as the total allows.
     */
    final void addExperience(int experience, boolean isRaw) {
        if (!isRaw)
            expGauge[0] += experience * (screen.expBonus[1] + 1)
                    + (game.perks[6][1] == 1 ? experience * 2 * game.perks[6][0] / 100 : 0);
        else
            expGauge[0] += experience;
        for (; expGauge[0] >= expGauge[1]; ) {
            // Levels stop at 255. From then on any experience reaching the threshold is dropped
            // and the gauge is reset to 0.
            if (attrs[25] < 255) {
                expGauge[0] -= expGauge[1];
                // Uses the level before applyLevel raises it, so from level 1 the threshold grows
                // from 100 to 100 + 1 + 100 = 201.
                expGauge[1] = expGauge[1] + attrs[25] * attrs[25] + 100;
                applyLevel(attrs[25] + 1, 1, true);
                state[47] = 18;
                game.player.level++;
                // The announcement wraps the new level between texts 99 and 100.
                addMessage(game.texts[99] + attrs[25] + game.texts[100]);
                continue;
            }
            expGauge[0] = 0;
            break;
        }
    }

    /**
     * The constructor caches the shared data tables, sets maxActive to 32000 and lets
     * Unit.initArrays build the base arrays. Slots stay unallocated until reset or presetLoadout.
     */
    public BattleScene(GameState game) {
        super(game);
        screen = game.data;
        maxActive = 32000;
        initArrays(true);
    }

    /**
     * Prepares a fresh character. It clears skill column 1 and every status timer, and applies
     * level 1. Only slot 0 is filled, holding skill 0. The experience gauge restarts at 0 of 100.
     * It also grants 10 units each of stock 139 and 143 without messages.
     */
    final void reset() {
        for (int i = 0; i < game.player.skills.length; i++) {
            game.player.skills[i][1] = 0;
        }
        for (int i = 0; i < statusTimers.length; i++) {
            statusTimers[i] = 0;
        }
        attrs[12] = 0;
        attrs[21] = 0;
        // New arrays are created rather than cleared, so a previous loadout does not survive.
        slotIndices = new byte[6];
        progressBars = new int[5];
        state[13] = 1;
        applyLevel(1, 0, false);
        selectedSlot = 0;
        slotIndices[0] = 0;
        slotIndices[1] = -1;
        slotIndices[2] = -1;
        slotIndices[3] = -1;
        slotIndices[4] = -1;
        slotIndices[5] = -1;
        selectedIndex = 0;
        expGauge[0] = 0;
        expGauge[1] = 100;
        screen.setSlot(9, 9);
        screen.setSlot(63, 63);
        screen.setSlot(39, 39);
        // Both grants go through addReward, so game.logic.adjustCounter can still refuse them. Any
        // refusal is ignored here.
        addReward(139, 6, 10, false);
        addReward(143, 6, 10, false);
    }

    /**
     * Builds a maximal loadout: level 99, all six slots filled and a threshold of 10000000, which
     * makes further level-ups from addExperience rare. Unlike reset, it leaves skill column 1,
     * status timers and stock untouched.
     */
    final void presetLoadout() {
        slotIndices = new byte[6];
        progressBars = new int[5];
        state[13] = 1;
        applyLevel(99, 65, false);
        attrs[12] = 0;
        selectedSlot = 0;

        slotIndices[0] = 4;
        slotIndices[1] = 13;
        slotIndices[2] = 22;
        slotIndices[3] = 3;
        slotIndices[4] = 11;
        slotIndices[5] = 21;
        selectedIndex = 0;
        expGauge[0] = 0;
        expGauge[1] = 10000000;
        screen.setSlot(9, 38);
        screen.setSlot(63, 83);
        screen.setSlot(39, 59);
    }

    /**
     * With the shown table, id 12 matches row 1, so row 1 gets column 3 set and selectedIndex
     * becomes 1. An id with no match changes nothing.
     */
    final void markTab(int id) {
        for (int k = 0; k < tabTable.length; k++) {
            if (id == tabTable[k][0]) {
                tabTable[k][3] = 1;
                selectedIndex = (byte) k;
                return;
            }
        }
    }

    // the pending direction is dropped
    final void clearPending() {
        pendingDirection = -1;
    }

    // an idle player turns to face the given way
    final void setFacing(int facing) {
        if (state[10] == 0)
            setAction(facing, facing, 0);
    }

    /**
     * Sets the game-over flags on both game and screen, shows a mode-2 dialog, then marks the game
     * as exiting.
     */
    final void onDeath() {
        game.gameOver = true;
        screen.ended = true;
        Dialog.get(game).show("\u6e38\u620f\u5931\u8d25", null, 2);
        game.exiting = true;
    }

    /**
     * The category argument picks what is added: 4 is gold, 5 an item row at id + itemOffset, 6 a
     * stock row at id - stockBase, and anything else a rewardItems entry. count is the signed
     * amount to add. The method returns false only when game.logic.adjustCounter refuses.
     */
    final boolean addReward(int id, int category, int count, boolean showMessage) {
        // One-element array so DataTables.read can hand back the record's name in name[0].
        String[] name = {""};
        // With perk 3 active, the amount grows by value tenths: 100 gold with value 2 becomes 100
        // + 100 * 2 / 10 = 120. A loss is scaled the same way.
        if (category == 4) {
            if (game.perks[3][1] == 1)
                id += id * game.perks[3][0] / 10;
            gold += id;
            if (gold > 999999)
                gold = 999999;
            // The sign of the final amount picks between the gain message and the loss message,
            // which shows the positive amount.
            if (id < 0) {
                if (showMessage)
                    addMessage("\u5931\u53bb " + game.texts[41] + -id);
            } else {
                if (showMessage)
                    addMessage("\u83b7\u5f97 " + game.texts[41] + id);
            }
        } else if (category == 5) {
            // If the new count would pass 99, the row is clamped to 99, adjustCounter is skipped
            // and true is still returned. With itemOffset = 52, item id 3 lands in row 55.
            if (inventory[id + game.player.itemOffset][2] + count > 99) {
                inventory[id + game.player.itemOffset][2] = 99;
                if (showMessage)
                    addMessage(game.texts[40]);
            } else {
                // Field 2 of the item record is passed to adjustCounter with the signed count. The
                // row is filled only after the counter accepts.
                if (!game.logic.adjustCounter(id + game.player.itemOffset,
                        DataTables.read(screen.itemRecords, id, 2, 0, null, false), count, false)) {
                    if (showMessage)
                        addMessage(game.texts[39]);
                    return false;
                }
                // Columns 0 and 3 are rewritten on every accepted change, so a row used for the
                // first time gets its index and record field here.
                inventory[id + game.player.itemOffset][0] = (short) (id + game.player.itemOffset);
                inventory[id + game.player.itemOffset][1] = 0;
                inventory[id + game.player.itemOffset][2] += count;
                inventory[id + game.player.itemOffset][3] =
                        (short) DataTables.read(screen.itemRecords, id, 2, 0, null, false);
                // This read fills only name[0] for the message, so its return value is ignored.
                DataTables.read(game.data.itemRecords, id, 0, 0, name, false);
                if (count < 0) {
                    if (showMessage)
                        addMessage("\u5931\u53bb " + name[0] + " X" + -count);
                } else {
                    // Only gains count toward quests; losses skip advanceQuests.
                    advanceQuests(id, count);
                    if (showMessage)
                        addMessage("\u83b7\u5f97 " + name[0] + " X" + count);
                }
            }
        } else if (category == 6) {
            // With stockBase = 139, stock id 139 maps to row 0 and 143 to row 4. These are the
            // first rows of the two groups that paintHud totals.
            if (inventory[id - game.player.stockBase][2] + count > 99) {
                inventory[id - game.player.stockBase][2] = 99;
                if (showMessage)
                    addMessage(game.texts[40]);
            } else {
                // Same flow as items, but with field 1 of the stock record and a row index of id -
                // stockBase.
                if (!game.logic.adjustCounter(id - game.player.stockBase,
                        DataTables.read(screen.stockRecords, id, 1, 0, null, false), count, false)) {
                    if (showMessage)
                        addMessage(game.texts[39]);
                    return false;
                }
                inventory[id - game.player.stockBase][0] = (short) (id - game.player.stockBase);
                inventory[id - game.player.stockBase][1] = 0;
                inventory[id - game.player.stockBase][2] += count;
                inventory[id - game.player.stockBase][3] =
                        (short) DataTables.read(screen.stockRecords, id, 1, 0, null, false);
                DataTables.read(game.data.stockRecords, id, 0, 0, name, false);
                if (count < 0) {
                    if (showMessage)
                        addMessage("\u5931\u53bb " + name[0] + " X" + -count);
                } else {
                    if (showMessage)
                        addMessage("\u83b7\u5f97 " + name[0] + " X" + count);
                }
            }
        } else {
            // Other categories pass a fixed weight of 1 to adjustCounter, with a name from
            // stockRecords.
            if (!game.logic.adjustCounter(id, 1, count, false)) {
                if (showMessage)
                    addMessage(game.texts[39]);
                return false;
            }
            DataTables.read(game.data.stockRecords, id, 0, 0, name, false);
            if (count < 0) {
                // A loss removes at most the first entry whose id and category match, whatever the
                // size of -count.
                for (int i = 0; i < rewardItems.size(); i++) {
                    short[] entry = (short[]) rewardItems.elementAt(i);
                    if (id == entry[0] && category == entry[1]) {
                        rewardItems.removeElementAt(i);
                        break;
                    }
                }
                if (showMessage)
                    addMessage("\u5931\u53bb " + name[0] + " X" + -count);
                return true;
            }
            // Each gain appends one 10-field entry holding id, category, 1 and the stock record's
            // field 1; count appears only in the message.
            short[] entry = new short[10];
            entry[0] = (short) id;
            entry[1] = (short) category;
            entry[2] = 1;
            entry[3] = (short) DataTables.read(screen.stockRecords, id, 1, 0, null, false);
            entry[4] = 0;
            entry[5] = 0;
            entry[6] = 0;
            entry[7] = 0;
            entry[8] = 0;
            entry[9] = 0;
            rewardItems.addElement(entry);
            if (showMessage)
                addMessage("\u83b7\u5f97 " + name[0] + " X" + count);
        }
        return true;
    }

    /**
     * messages alternates a text with an int[2] of {y, colour}. Each new y is screenHeight - 30
     * plus one lineHeight per pair already queued, so with two pairs queued the third gets
     * screenHeight - 30 + 2 * lineHeight. While texts[39] is the newest text, every new message is
     * dropped, not only repeats.
     */
    private void addMessage(String text) {
        // skip repeating the rejection notice when it is already the latest message
        if (messages.size() <= 1
                || !game.texts[39].equals(messages.elementAt(messages.size() - 2).toString())) {
            int[] arr = new int[2];
            arr[0] = DataTables.screenHeight - 30 + messages.size() / 2 * screen.lineHeight;
            arr[1] = 0xffffff;
            messages.addElement(text);
            messages.addElement(arr);
        }
    }

    /**
     * The amount comes from field 3 of the stock record at index + stockBase. Indices below 4
     * restore stats[0], capped at stats[1]; the rest restore attrs[4], capped at attrs[6]. With
     * perk 5, amount 5 and value 3 give 50 + 5 * 100 * 5 / 100 = 75.
     */
    final void useItem(int index) {
        int itemAmount = DataTables.read(game.data.stockRecords, index + game.player.stockBase, 3, 0,
                null, false);
        if (index < 4) {
            if (game.perks[5][1] == 1) {
                stats[0] += itemAmount * 10
                        + itemAmount * 10 * 10 * (game.perks[5][0] * 2 - 1) / 100;
            } else {
                stats[0] += itemAmount * 10;
            }
            if (stats[0] > stats[1])
                stats[0] = stats[1];
        } else {
            if (game.perks[5][1] == 1) {
                attrs[4] += itemAmount * 10
                        + itemAmount * 10 * 10 * (game.perks[5][0] * 2 - 1) / 100;
            } else {
                attrs[4] += itemAmount * 10;
            }
            if (attrs[4] > attrs[6])
                attrs[4] = attrs[6];
        }
        // The action count rises even when the bar was already capped.
        game.actionCount++;
    }

    /**
     * Category 0 compares gold with amount * 100, so amount 3 needs 300. Categories 2 and 3 shift
     * itemType by stockBase or itemOffset as addReward does.
     */
    final boolean canAfford(int category, int itemType, int amount) {
        if (category == 0) {
            if (game.player.gold >= amount * 100)
                return true;
        } else if (category == 1) {
            // Item types go to countItem unshifted, with both flags true.
            if (game.countItem(itemType, true, true) >= amount)
                return true;
        } else if (category == 2) {
            if (game.countItem(itemType - game.player.stockBase, false, false) >= amount)
                return true;
        } else {
            if (game.countItem(itemType + game.player.itemOffset, false, false) >= amount)
                return true;
        }
        return false;
    }


    /**
     * Skills 0 to 4 have their cooldown shortened by game.player.skills[7][1]; higher skill
     * indices keep the full cooldown.
     */
    private static boolean isSlotIndex(int index) {
        if (index >= 0 && index <= 4)
            return true;
        return false;
    }

    /**
     * Called each tick with the held key code, whether the animation frame advanced, and a touch
     * packed as x in the high 16 bits and y in the low 16. The touch is 0 when there is none.
     * Touch input is converted to a key code, so both paths share the same switch.
     */
    final void onTick(int heldKey, boolean frameAdvanced, int touch) {
        if (statusTimer > 0) {
            statusTimer--;
            if (statusTimer <= 0)
                game.alertShown = false;
        }
        // A slot's skill becomes ready again, with column 4 raised to column 2, only once its
        // timer is 0. Empty slots are skipped.
        for (int k = 0; k < 6; k++) {
            if (slotIndices[k] >= 0)
                if (skills[slotIndices[k]][4] < skills[slotIndices[k]][2]) {
                    if (slotTimers[k] == 0)
                        skills[slotIndices[k]][4] = skills[slotIndices[k]][2];
                }
        }
        // With no key and no touch, a new frame drops any action other than 0 or 12 back to idle,
        // 12 or 0 depending on GameLogic.toggled.
        if (heldKey == 0 && touch == 0) {
            game.dirty |= 1;
            if (frameAdvanced) {
                if (state[10] != 0 && state[10] != 12)
                    if (GameLogic.toggled)
                        setAction(state[9], state[11], 12);
                    else
                        setAction(state[9], state[11], 0);
            }
            // Action 11 with no input sets blocked; tryAction then falls back to action 12 with
            // step mode 0.
            if (state[10] == 11)
                blocked = true;
        } else {
            // Actions 8 and 5 ignore every key and touch.
            if (state[10] != 8 && state[10] != 5) {
                int dir = -1, x, y;
                if (touch != 0) {
                    // For example, touch 0x00A00078 gives x 160 and y 120.
                    x = touch >> 16;
                    y = touch & 0xffff;
                    if (DataTables.inRange(new int[] {157, 287, 176, 306}, x, y)) {
                        screen.refreshSlots();
                    }
                    // register the touch areas of the on-screen keypad
                    short[] position = screen.anchor(null, screen.sheet, DataTables.screenWidth / 2,
                            DataTables.screenHeight / 2, 0, 3);
                    screen.addButton(0, position[0] - 16, position[1] - 16, 32, 32, '1');
                    position = screen.anchor(null, screen.sheet, DataTables.screenWidth / 2,
                            DataTables.screenHeight / 2, 0, 4);
                    screen.addButton(1, position[0] - 16, position[1] - 16, 32, 32, '3');
                    position = screen.anchor(null, screen.sheet, DataTables.screenWidth / 2,
                            DataTables.screenHeight / 2, 0, 5);
                    screen.addButton(2, position[0] - 16, position[1] - 16, 32, 32, '7');
                    position = screen.anchor(null, screen.sheet, DataTables.screenWidth / 2,
                            DataTables.screenHeight / 2, 0, 6);
                    screen.addButton(3, position[0] - 16, position[1] - 16, 32, 32, '9');
                    position = screen.anchor(null, screen.sheet, DataTables.screenWidth / 2,
                            DataTables.screenHeight / 2, 0, 11);
                    screen.addButton(4, position[0] - 16, position[1] - 16, 32, 32, '0');
                    position = screen.anchor(null, screen.sheet, DataTables.screenWidth / 2,
                            DataTables.screenHeight / 2, 0, 7);
                    screen.addButton(5, position[0] - 16, position[1] - 16, 32, 32, '*');
                    position = screen.anchor(null, screen.sheet, DataTables.screenWidth / 2,
                            DataTables.screenHeight / 2, 0, 8);
                    screen.addButton(6, position[0] - 16, position[1] - 16, 32, 32, '#');
                    position = screen.anchor(null, screen.sheet, DataTables.screenWidth / 2,
                            DataTables.screenHeight / 2, 0, 12);
                    screen.addButton(7, position[0] - 16, position[1] - 16, 32, 32, '5');
                    position = screen.anchor(null, screen.sheet, DataTables.screenWidth / 2,
                            DataTables.screenHeight / 2, 0, 15);
                    screen.addButton(8, position[0] - 16, position[1] - 16, 32, 32, '8');
                    position = screen.anchor(null, screen.sheet, DataTables.screenWidth / 2,
                            DataTables.screenHeight / 2, 0, 16);
                    screen.addButton(9, position[0] - 16, position[1] - 16, 32, 32, '6');
                    position = screen.anchor(null, screen.sheet, DataTables.screenWidth / 2,
                            DataTables.screenHeight / 2, 0, 17);
                    screen.addButton(10, position[0] - 16, position[1] - 16, 32, 32, '2');
                    position = screen.anchor(null, screen.sheet, DataTables.screenWidth / 2,
                            DataTables.screenHeight / 2, 0, 18);
                    screen.addButton(11, position[0] - 16, position[1] - 16, 32, 32, '4');
                    // the potion quests act as the soft keys
                    position = screen.anchor(null, screen.sheet, DataTables.screenWidth / 2,
                            DataTables.screenHeight / 2, 0, 9);
                    screen.addButton(12, position[0] - 6, position[1] - 6, 24, 20, -6);
                    position = screen.anchor(null, screen.sheet, DataTables.screenWidth / 2,
                            DataTables.screenHeight / 2, 0, 10);
                    screen.addButton(13, position[0] - 6, position[1] - 6, 24, 20, -7);
                    // The hit button's code replaces heldKey. Touch and key input then run through
                    // the same switch.
                    heldKey = screen.hitSlot(x, y);
                }
                // Both the negative codes and the digit keys set a direction: -1 or '2' gives 2,
                // -3 or '4' gives 3, -4 or '6' gives 1, and -2 or '8' gives 0. Each applies only
                // while isMoveAction accepts the current action.
                switch (heldKey) {
                    case -1:
                    case '2':
                        if (isMoveAction(state[10])) {
                            dir = 2;
                        }
                        break;
                    case -3:
                    case '4':
                        if (isMoveAction(state[10])) {
                            dir = 3;
                        }
                        break;
                    case -4:
                    case '6':
                        if (isMoveAction(state[10])) {
                            dir = 1;
                        }
                        break;
                    case -2:
                    case '8':
                        if (isMoveAction(state[10])) {
                            dir = 0;
                        }
                        break;
                    case '3':
                        // Key '3' drives slot 1. A skill fires only if the slot is filled, the
                        // skill is ready, attrs[4] covers the cost and game.logic.applyEffect accepts
                        // it. The redraw below runs either way.
                        if (slotIndices[1] >= 0) {
                            if (skills[slotIndices[1]][4] >= skills[slotIndices[1]][2]) {
                                if (attrs[4] >= getCost(slotIndices[1])) {
                                    if (game.logic.applyEffect(this, skills[slotIndices[1]],
                                            state[9])) {
                                        state[44] = slotIndices[1];
                                        attrs[4] -= getCost(slotIndices[1]);
                                        slotTimers[1] = (skills[slotIndices[1]][2]
                                                - (isSlotIndex(slotIndices[1]) ? skills[7][1] : 0)) * 1000 / 50;
                                        skills[slotIndices[1]][4] = 0;
                                    }
                                }
                            }
                        }
                        game.dirty |= 1;
                        screen.commit();
                        screen.refreshSlots();
                        screen.redraw();
                        break;
                    case '7':
                        // Key '7' drives slot 2 with the same checks and bookkeeping as key '3'.
                        if (slotIndices[2] >= 0) {
                            if (skills[slotIndices[2]][4] >= skills[slotIndices[2]][2]) {
                                if (attrs[4] >= getCost(slotIndices[2])) {
                                    if (game.logic.applyEffect(this, skills[slotIndices[2]],
                                            state[9])) {
                                        state[44] = slotIndices[2];
                                        attrs[4] -= getCost(slotIndices[2]);
                                        slotTimers[2] = (skills[slotIndices[2]][2]
                                                - (isSlotIndex(slotIndices[2]) ? skills[7][1] : 0)) * 1000 / 50;
                                        skills[slotIndices[2]][4] = 0;
                                    }
                                }
                            }
                        }
                        game.dirty |= 1;
                        screen.commit();
                        screen.refreshSlots();
                        screen.redraw();
                        break;
                    case '9':
                        // Key '9' drives slot 3 the same way.
                        if (slotIndices[3] >= 0) {
                            if (skills[slotIndices[3]][4] >= skills[slotIndices[3]][2]) {
                                if (attrs[4] >= getCost(slotIndices[3])) {
                                    if (game.logic.applyEffect(this, skills[slotIndices[3]],
                                            state[9])) {
                                        state[44] = slotIndices[3];
                                        attrs[4] -= getCost(slotIndices[3]);
                                        slotTimers[3] = (skills[slotIndices[3]][2]
                                                - (isSlotIndex(slotIndices[3]) ? skills[7][1] : 0)) * 1000 / 50;
                                        skills[slotIndices[3]][4] = 0;
                                    }
                                }
                            }
                        }
                        game.dirty |= 1;
                        screen.commit();
                        screen.refreshSlots();
                        screen.redraw();
                        break;
                    case '1':
                        // Key '1' drives slot 0. state[44] records the cast skill, and its cost is
                        // taken from attrs[4]. The timer is derived from the cooldown: a cooldown
                        // of 10 on skill 2 with skills[7][1] = 2 gives (10 - 2) * 1000 / 50 = 160.
                        if (slotIndices[0] >= 0) {
                            if (skills[slotIndices[0]][4] >= skills[slotIndices[0]][2]) {
                                if (attrs[4] >= getCost(slotIndices[0])) {
                                    if (game.logic.applyEffect(this, skills[slotIndices[0]],
                                            state[9])) {
                                        state[44] = slotIndices[0];
                                        attrs[4] -= getCost(slotIndices[0]);
                                        slotTimers[0] = (skills[slotIndices[0]][2]
                                                - (isSlotIndex(slotIndices[0]) ? skills[7][1] : 0)) * 1000 / 50;
                                        skills[slotIndices[0]][4] = 0;
                                    }
                                }
                            }
                        }
                        game.dirty |= 1;
                        screen.commit();
                        screen.refreshSlots();
                        screen.redraw();
                        break;
                    case '0':
                        // processTurn receives the current facing in state[9].
                        if (flightLevel == 10) {
                            Dialog.get(game).show("\u672a\u5f00\u542f\u98de\u884c\u5267\u60c5", null, 2);
                        } else {
                            game.logic.processTurn(state[9], this);
                        }
                        game.dirty |= 1;
                        screen.commit();
                        screen.refreshSlots();
                        screen.redraw();
                        break;
                    case '#':
                        // Key '#' drives slot 5 the same way.
                        if (slotIndices[5] >= 0) {
                            if (skills[slotIndices[5]][4] >= skills[slotIndices[5]][2]) {
                                if (attrs[4] >= getCost(slotIndices[5])) {
                                    if (game.logic.applyEffect(this, skills[slotIndices[5]],
                                            state[9])) {
                                        state[44] = slotIndices[5];
                                        attrs[4] -= getCost(slotIndices[5]);
                                        slotTimers[5] = (skills[slotIndices[5]][2]
                                                - (isSlotIndex(slotIndices[5]) ? skills[7][1] : 0)) * 1000 / 50;
                                        skills[slotIndices[5]][4] = 0;
                                    }
                                }
                            }
                        }
                        game.dirty |= 1;
                        screen.commit();
                        screen.refreshSlots();
                        screen.redraw();
                        break;
                    case '*':
                        // Key '*' drives slot 4 the same way.
                        if (slotIndices[4] >= 0) {
                            if (skills[slotIndices[4]][4] >= skills[slotIndices[4]][2]) {
                                if (attrs[4] >= getCost(slotIndices[4])) {
                                    if (game.logic.applyEffect(this, skills[slotIndices[4]],
                                            state[9])) {
                                        state[44] = slotIndices[4];
                                        attrs[4] -= getCost(slotIndices[4]);
                                        slotTimers[4] = (skills[slotIndices[4]][2]
                                                - (isSlotIndex(slotIndices[4]) ? skills[7][1] : 0)) * 1000 / 50;
                                        skills[slotIndices[4]][4] = 0;
                                    }
                                }
                            }
                        }
                        game.dirty |= 1;
                        screen.commit();
                        screen.refreshSlots();
                        screen.redraw();
                        break;
                    case -6:
                    case -7:
                        // The left soft key drinks an hp potion, from the first of rows 0-3 that
                        // holds one, the right an mp potion from rows 4-7, unless the bar is full.
                        for (int k = heldKey == -6 ? 0 : 4; k < (heldKey == -6 ? 4 : 8); k++) {
                            if (inventory[k][2] > 0) {
                                if (heldKey == -6 ? stats[0] < stats[1] : attrs[4] < attrs[6]) {
                                    // The stock count drops by one before useItem applies the
                                    // row's amount. k + stockBase is the stock id of row k, so
                                    // both calls refer to the same record.
                                    addReward(k + stockBase, 6, -1, false);
                                    useItem(k);
                                }
                                // The search stops at the first row that holds any stock, so a
                                // full bar consumes nothing, even if later rows hold stock.
                                break;
                            }
                        }
                        game.dirty |= 1;
                        screen.commit();
                        screen.redraw();
                        break;
                    case -5:
                    case '5':
                        // Calls game.setMode before the action state is examined.
                        returnToMenu();
                        // From actions 0 or 1, the key starts action 3 with state[12] and
                        // state[42] cleared. During action 3, once state[6] is past the
                        // fourth-last frame, a pending turn advances state[12] and wraps it to 0
                        // after 4. With 10 frames, state[6] must exceed 6.
                        switch (state[10]) {
                            case 0:
                            case 1:
                                state[12] = 0;
                                state[42] = 0;
                                setAction(state[9], state[11], 3);
                                break;
                            case 3:
                                if (state[6] > frames[state[7]].length - 4) {
                                    if (pendingTurn) {
                                        state[12]++;
                                        pendingTurn = false;
                                    }
                                    if (state[12] > 4) {
                                        state[12] = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        game.dirty |= 1;
                        screen.commit();
                        screen.redraw();
                        break;
                    default:
                        break;
                }
                // Actions 64 and 63 keep running with the new direction, setting state[22] to 2 or
                // 5. A new facing only turns the unit. Repeating the current facing starts walk
                // action 11 or 1 from frame 1, and nothing changes if it is already walking.
                if (dir >= 0) {
                    blocked = false;
                    if (state[10] == 64 || state[10] == 63) {
                        if (state[10] == 64)
                            state[22] = 2;
                        else if (state[10] == 63)
                            state[22] = 5;
                        setAction(dir, dir, state[10]);
                        game.dirty |= 1;
                    } else if (state[9] != dir) {
                        setAction(dir, dir, state[10]);
                    } else if (state[10] != 1 && state[10] != 11
                    ) {
                        if (GameLogic.toggled)
                            setAction(dir, dir, 11);
                        else
                            setAction(dir, dir, 1);
                        state[6] = 1;
                        game.dirty |= 1;
                    }
                }
            }
        }
    }

    /**
     * Lists the actions during which direction input is accepted.
     */
    private static boolean isMoveAction(byte action) {
        return action == 0 || action == 1 || action == 11 || action == 12 || action == 64
                || action == 63;
    }

    /**
     * Tries one step in the facing state[9], with step mode state[22] * 2; for example, state[22]
     * = 2 gives mode 4. The position changes only when no unit with frames occupies the target
     * point. It returns true only for the key-1 cases below, and false after a move or a block.
     */
    final boolean tryAction(int key, byte action) {
        byte mode = (byte) (state[22] << 1);
        // A pending block resets the action to 12 and steps with mode 0.
        if (blocked) {
            mode = 0;
            setAction(state[9], state[11], 12);
            blocked = false;
        }
        short[] coords = game.nextStep(attrs[0], attrs[1], mode, state[9]);
        short newX = coords[0], newY = coords[1];
        Unit unit;
        if ((unit = game.findUnit(newX, newY, this, true, null, 3)) != null)
            if (unit != this) {
                // With key 1, a unit with no frames stops the move (returns true). A unit with
                // a kind 4 script gets a script task added, the queued scripts start, and true is
                // returned.
                if (key == 1) {
                    if (unit.frames == null) {
                        return true;
                    } else if (unit.hasScript(4)) {
                        game.runners.addElement(
                                new ScriptRunner(unit.state[8], 4, game.objectState(-1,
                                        unit.state[8], 0, false), unit));
                        game.data.mode = 4;
                        game.setMode(0, 17, true);
                        return true;
                    }
                }
                // A unit without frames does not block the step.
                if (unit.frames == null) {
                    unit = null;
                }
            }
        // During action 64 or 63, an attack lands only on frames whose bit 1 is set. The hit box
        // is shifted to the current position. The interval is state[21] * speed; for example, 2 *
        // 3 = 6 hits on ticks 0, 6 and 12, and an interval below 2 hits every frame.
        if (action == 64)
            if ((loadFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
                short hitBox[] = new short[4];
                hitBox[0] = (short) (this.hitBox[0] + attrs[0]);
                hitBox[1] = (short) (this.hitBox[1] + attrs[1]);
                hitBox[2] = (short) (this.hitBox[2] + attrs[0]);
                hitBox[3] = (short) (this.hitBox[3] + attrs[1]);
                int interval = 0;
                if ((interval = state[21] * speed) < 2 || frameTick % interval == 0)
                    applyAttack(hitBox, 64);
            }
        if (action == 63)
            if ((loadFrame(state[7], state[6], 1) >> 1 & 1) == 1) {
                short hitBox[] = new short[4];
                hitBox[0] = (short) (this.hitBox[0] + attrs[0]);
                hitBox[1] = (short) (this.hitBox[1] + attrs[1]);
                hitBox[2] = (short) (this.hitBox[2] + attrs[0]);
                hitBox[3] = (short) (this.hitBox[3] + attrs[1]);
                int interval = 0;
                if ((interval = state[21] * speed) < 2 || frameTick % interval == 0)
                    applyAttack(hitBox, 63);
            }

        // The grid cell in state[0] and state[1] is recomputed from the new pixel position, and
        // dirty bit 2 is set.
        if (unit == null) {
            attrs[0] = newX;
            attrs[1] = newY;
            coords = game.gridPos(attrs[0], attrs[1],
                    null, true);
            state[0] = (byte) coords[0];
            state[1] = (byte) coords[1];
            game.dirty |= 2;
        }
        return false;
    }

    /**
     * Draws nothing when the unit has no frames or is hidden. Otherwise it draws the HUD frame,
     * three 50-pixel bars for hp, mp and experience, buff timers, the status line, the hit
     * counter, the two potion counts, the six slots with cooldown sweeps, and at most one message
     * banner.
     */
    final void paintHud(Graphics g) {
        if (frames == null) {
            return;
        }
        if (hidden)
            return;
        screen.drawSprite(g, screen.sheet, DataTables.screenWidth / 2,
                DataTables.screenHeight / 2, 0,
                -1, null);

        short[] pos = screen.anchor(null, screen.sheet,
                DataTables.screenWidth / 2, DataTables.screenHeight / 2, 0, 0);
        // The fill width is 50 * current / maximum inside a 51x4 outline, so 30 of 60 hp fills 25
        // pixels.
        int width = 50 * stats[0] / stats[1];
        g.setColor(0);
        g.drawRect(pos[0], pos[1], 51, 4);
        g.setColor(0xff0000);
        g.fillRect(pos[0] + 1, pos[1] + 1, width, 3);
        pos = screen.anchor(null, screen.sheet,
                DataTables.screenWidth / 2, DataTables.screenHeight / 2, 0, 1);
        width = 50 * attrs[4] / attrs[6];
        g.setColor(0);
        g.drawRect(pos[0], pos[1], 51, 4);
        g.setColor(0x0000ff);
        g.fillRect(pos[0] + 1, pos[1] + 1, width, 3);
        pos = screen.anchor(null, screen.sheet,
                DataTables.screenWidth / 2, DataTables.screenHeight / 2, 0, 2);
        width = 50 * expGauge[0] / expGauge[1];
        g.setColor(0);
        g.drawRect(pos[0], pos[1], 51, 4);
        g.setColor(0xffff00);
        g.fillRect(pos[0] + 1, pos[1] + 1, width, 3);
        g.setColor(0x1be200);
        // The buff bars are 40 pixels at full duration, which is 400 ticks for haste, 100 for rage
        // and 1200 for shield.
        if (hasteTicks > 0) {
            width = 40 * hasteTicks / 400;
            screen.drawSprite(g, screen.sheet, 12, 50, 8, 8, null);
            g.fillRect(22, 48, width, 3);
        }
        if (rageTicks > 0) {
            width = 40 * rageTicks / 100;
            screen.drawSprite(g, screen.sheet, 12, 64, 8, 15, null);
            g.fillRect(22, 62, width, 3);
        }
        if (shieldTicks > 0) {
            width = 40 * shieldTicks / 1200;
            screen.drawSprite(g, screen.sheet, 12, 78, 8, 26, null);
            g.fillRect(22, 76, width, 3);
        }

        int lineHeight = screen.font.getHeight();
        if (statusTimer > 0) {
            pos = screen.anchor(null, screen.sheet,
                    DataTables.screenWidth / 2, DataTables.screenHeight / 2, 0, 0);
            width = 50 * progressBars[1] / progressBars[0];
            g.setFont(screen.font);
            DataTables.drawText(statusText,
                    pos[0] + 270, pos[1] + 8, g, 0xffffff, 0, Graphics.TOP | Graphics.RIGHT);
            g.setColor(0);
            g.drawRect(pos[0] + 220, pos[1] + 2, 51, 4);
            g.setColor(0xff0000);
            g.fillRect(pos[0] + 221, pos[1] + 3, width, 3);
        }
        // The vertical position comes from anchor 0 when the status line is shown, and from the
        // experience anchor otherwise. The number moves left 15 pixels per digit, so 42 starts at
        // screenWidth - 73.
        if (hitCount > 0) {
            game.data.drawDigits(g, DataTables.screenWidth - 43,
                    pos[1] + 13 + lineHeight, "@", false, null, 7, 13);
            if (hitCount < 10)
                game.data.drawDigits(g, DataTables.screenWidth - 43 - 15, pos[1] + 13 + lineHeight,
                        hitCount + "", false, null, 7, 13);
            else if (hitCount < 100)
                game.data.drawDigits(g, DataTables.screenWidth - 43 - 30, pos[1] + 13 + lineHeight,
                        hitCount + "", false, null, 7, 13);
            else
                game.data.drawDigits(g, DataTables.screenWidth - 43 - 45, pos[1] + 13 + lineHeight,
                        hitCount + "", false, null, 7, 13);
        }
        // Pass 0 sums rows 0-3 at anchor 9, and pass 1 sums rows 4-7 at anchor 10. The count
        // shifts left 4 pixels per extra digit.
        for (int i = 0; i < 2; i++) {
            pos = screen.anchor(null, screen.sheet,
                    DataTables.screenWidth / 2, DataTables.screenHeight / 2, 0, i + 9);
            screen.drawSprite(g, screen.sheet, pos[0] - 6,
                    pos[1] - 6, 9, i + 7, null);

            short amount = 0;
            for (int k = 0; k < 4; k++) {
                amount += inventory[(i << 2) + k][2];
            }
            if (amount > 99) {
                game.data.drawDigits(g, pos[0] - 4,
                        pos[1] + 2, amount + "", false, null, 6, 4);
            } else if (amount > 9) {
                game.data.drawDigits(g, pos[0],
                        pos[1] + 2, amount + "", false, null, 6, 4);
            } else {
                game.data.drawDigits(g, pos[0] + 4,
                        pos[1] + 2, amount + "", false, null, 6, 4);
            }
        }

        for (int i = 0; i < 6; i++) {
            pos = screen.anchor(null, screen.sheet,
                    DataTables.screenWidth / 2, DataTables.screenHeight / 2, 0, i + 3);
            if (slotIndices[i] >= 0) {
                game.data.drawSprite(g, game.data.sheet, pos[0], pos[1], 8, slotIndices[i], null);
                // Overlay 28 marks a slot whose skill costs more than the current attrs[4].
                if (attrs[4] < getCost(slotIndices[i]))
                    game.data.drawSprite(g, game.data.sheet, pos[0], pos[1], 8, 28, null);
                if (skills[slotIndices[i]][4] < skills[slotIndices[i]][2]) {
                    // cooldown sweep over the slot icon
                    int angle = slotTimers[i] * 50 * 360 / ((skills[slotIndices[i]][2]
                            - (isSlotIndex(slotIndices[i]) ? game.player.skills[7][1] : 0)) * 1000);
                    g.setClip(pos[0] - 7, pos[1] - 7, 14, 14);
                    g.setColor(0x1e1e1e);
                    g.fillArc(pos[0] - 10 - 4, pos[1] - 10 - 4, 28, 28, 95, angle);
                }
            }
            // Slot labels use frames 1, 3, 7, 9, 14 and 15 for slots 0 to 5.
            screen.drawSprite(g, screen.sheet, pos[0] - 2,
                    pos[1] - 3, 6, i < 2 ? i * 2 + 1 : i < 4 ? 2 * (i + 1) + 1 : i + 10, null);
        }

        pos = screen.anchor(null, screen.sheet,
                DataTables.screenWidth / 2, DataTables.screenHeight / 2, 0, 11);
        screen.drawSprite(g, screen.sheet, pos[0] - 2, pos[1] - 3, 6, 0, null);
        pos = screen.anchor(null, screen.sheet,
                DataTables.screenWidth / 2, DataTables.screenHeight / 2, 0, 12);
        screen.drawSprite(g, screen.sheet, pos[0] - 2, pos[1] - 3, 6,
                5, null);
        // Only the first queued pair is drawn, over a banner box, and only while its stored y is
        // no lower than screenHeight - 30. That is the y a message gets when the queue is empty.
        for (int i = 0; i < messages.size() / 2; i++) {
            if (i == 0) {
                screen.drawBox(g, -20, 25, DataTables.screenWidth + 40, 30, 0x130d0d,
                        12, 12, 1, 8, 0);
            }
            if (i > 0)
                break;
            int[] starts;
            if ((starts = (int[]) messages.elementAt((i << 1) + 1))[0] <= DataTables.screenHeight
                    - 30) {
                DataTables.drawText(messages.elementAt(i << 1).toString(),
                        DataTables.screenWidth / 2,
                        25 + (30 - screen.font.getHeight()) / 2,
                        g, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Restores the full-screen clip set around the cooldown sweeps, so later drawing is not
        // confined to the last slot.
        g.setClip(0, 0, DataTables.screenWidth, DataTables.screenHeight);
    }


    /**
     * Switches the game to mode 2 and always reports true.
     */
    final boolean returnToMenu() {
        game.setMode(2, 0, false);
        return true;
    }

    /**
     * Field 3 of the skill record is the cost compared with and taken from attrs[4].
     */
    private short getCost(int skill) {
        return (short) DataTables.read(game.data.skillTable, skill, 3, 0,
                null, false);
    }

    /**
     * An item record qualifies when the tens of its field 4 equal the tens of filterType, and also
     * its units unless filterType ends in 0. For example, 30 accepts types 30 to 39, while 32
     * accepts only 32. One random match is granted in a count of game.player.difficulty, with a
     * message.
     */
    final void pickRandomItem() {
        Vector vector = new Vector();
        for (int i = 0; i <= screen.itemRecords.size()
                / 2
                - 2; i++) {
            int type;
            if ((type = DataTables.read(screen.itemRecords, i, 4, 0,
                    null, false)) / 10 == filterType / 10)
                if (filterType % 10 == 0)
                    vector.addElement(String.valueOf(i));
                else if (type % 10 == filterType % 10)
                    vector.addElement(String.valueOf(i));
        }
        if (vector.size() > 0) {
            addReward((byte) Integer.parseInt(vector
                    .elementAt((byte) game.random(vector.size())).toString()), 5,
                    game.player.difficulty, true);
        }
    }

    /**
     * Only quests 11 to 15 in state 1 with target itemId are checked, and only the first match is
     * updated. Reaching the goal sets state 2, and nextScreen becomes 9 only if nothing is
     * pending.
     */
    private void advanceQuests(int itemId, int count) {
        for (int k = 0; k < 5; k++) {
            if (game.quests[k + 11][0] == 1) {
                if (itemId == game.quests[k + 11][2]) {
                    game.quests[k + 11][4] += count;
                    // With a goal of 5, progress 3 plus a gain of 2 reaches it and completes the
                    // quest.
                    if (game.quests[k + 11][4] >= game.quests[k + 11][3]) {
                        game.quests[k + 11][0] = 2;
                        if (game.nextScreen == 0) {
                            game.nextScreen = 9;
                            return;
                        }
                    }
                    break;
                }
            }
        }
    }

}

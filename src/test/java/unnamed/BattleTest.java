/*
 * Runs real stages through Harness one frame at a time and checks the fishing loop: casting with
 * key '8', catching and paying for a fish, meeting a stage target, the line breaking under load, a
 * boss fight, running out of stamina, both skills and levelling up. Each test starts from
 * Harness.stage, which loads a new save into a stage with the tutorials and the first events
 * marked done. lone then empties the stage and leaves one paused fish 80 pixels under the hook, so
 * a cast hits it without depending on how fish move. After a bounded number of frames, the checks
 * read engine fields directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    /** The only fish in the stage: a still, common fish of the given id right under the hook. */
    private static Turret lone(GameEngine game, int id) {
        BattleScene battle = game.battle;
        // lone reads the new fish from slot 0, so every slot is emptied before spawnFish runs.
        for (int i = 0; i < battle.actors.length; i++) {
            battle.actors[i] = null;
        }
        battle.spawnFish(false);
        Turret fish = battle.actors[0];
        fish.fishId = (byte) id;
        fish.mode = 0;
        fish.level = 2;
        fish.power = 20;
        // A paused fish stays where it is put, so the cast below always meets it.
        fish.paused = true;
        fish.x = battle.hook.x;
        fish.y = battle.hook.y + 80;
        // refresh runs after the id, level, power and position are set, the same order the boss
        // test uses after moving its boss.
        fish.refresh();
        return fish;
    }

    private static void castUntil(Turret fish) {
        Harness.press('8');
        // The loop gives up after 100 frames, and the assertion then fails the test instead of
        // letting it hang.
        for (int i = 0; i < 100 && !fish.caught; i++) {
            Harness.frames(1);
        }
        assertTrue(fish.caught);
    }

    @Test
    public void castHookAndReelInCatchesTheFishAndPaysItsDrops() throws Exception {
        // Stage 0 with the first 15 events done.
        GameEngine game = Harness.stage(0, 15);
        // The test treats rewardPairs[0] as the target fish id and rewardPairs[1] as the count
        // needed, so catching fish 49 raises rewardCounts[1].
        assertEquals(49, game.rewardPairs[0]);
        assertEquals(10, game.fishCount);
        int gold = game.gold;
        Turret fish = lone(game, 49);
        castUntil(fish);
        // The 30 extra frames let the reel-in finish and the drops land before gold is read.
        Harness.frames(30);
        assertEquals(1, game.fishCaught);
        assertEquals(1, game.rewardCounts[1]);
        // The arguments 0 and 2 match the mode and level that lone gave the fish.
        assertEquals(gold + game.goldReward((byte) 0, 2), game.gold);
        assertEquals(0, game.battle.hook.speedY);
        assertEquals(0, game.battle.hook.queue.length);
        assertTrue(game.battle.player.power > 0);
        // Fish 47 is not the target, but a catch still marks it in the collection.
        castUntil(lone(game, 47));
        assertEquals(1, game.collected[game.indexOfCollection((byte) 47)]);
    }

    @Test
    public void targetsMetClearTheStageAndOpenTheNext() throws Exception {
        GameEngine game = Harness.stage(0, 15);
        // Setting the count one short means this single catch meets the target.
        game.rewardCounts[1] = game.rewardPairs[1] - 1;
        int gold = game.gold;
        castUntil(lone(game, 49));
        // Waits up to 60 frames for subPhase 2 with no redraw pending, so the clear result has
        // been shown.
        for (int i = 0; i < 60 && (game.subPhase != 2 || Harness.canvas.needsRedraw); i++) {
            Harness.frames(1);
        }
        assertEquals(2, game.subState);
        assertEquals(2, game.slotLevels[0]);
        assertEquals(1, game.slotLevels[1]);
        // The check uses >= because the fish's own gold drop is paid on top of clearGold.
        assertTrue(game.gold >= gold + game.clearGold);
        Harness.press(-7);
        Harness.runUntil(14, 400);
        // After leaving the result screen for state 14, the battle has no player any more.
        assertEquals(null, game.battle.player);
        // stats[0] and stats[1] hold the saved level and experience, as the last test shows, so
        // either of them rising shows the catch's experience was kept.
        assertTrue(game.stats[0] > 1 || game.stats[1] > 0);
    }

    @Test
    public void loadAboveCapacityBreaksTheLineAndTheFishEscapes() throws Exception {
        GameEngine game = Harness.stage(0, 15);
        Drone hook = game.battle.hook;
        Turret fish = lone(game, 16);
        // One point over capacity is enough to break the line.
        fish.power = hook.capacity + 1;
        Harness.press('8');
        for (int i = 0; i < 20 && !game.battle.player.held; i++) {
            Harness.frames(1);
        }
        assertTrue(game.battle.player.held);
        assertTrue(game.battle.player.hookLost);
        assertTrue(fish.escaping);
        // 25 frames later the hook is reset: the queue is empty, the load is 0, and the hook is
        // back at the surface with nothing caught.
        Harness.frames(25);
        assertFalse(game.battle.player.held);
        assertFalse(game.battle.player.hookLost);
        assertEquals(0, hook.queue.length);
        assertEquals(0, hook.load);
        assertEquals(game.battle.getSurfaceY(), hook.y);
        assertFalse(fish.caught);
    }

    @Test
    public void bossTakesBlowsUntilTheRodCanLandIt() throws Exception {
        GameEngine game = Harness.stage(1, 15);
        assertEquals(69, game.bossIds[0]);
        BattleScene battle = game.battle;
        // lone clears every actor; removing its one fish leaves the boss as the only actor.
        lone(game, 16);
        battle.actors[0] = null;
        // A timer of 1 makes the boss spawn on the very next frame.
        game.bossTimer = 1;
        Harness.frames(1);
        Turret boss = null;
        for (int i = 0; i < battle.actors.length; i++) {
            if (battle.actors[i] != null && battle.actors[i].fishId == 69) {
                boss = battle.actors[i];
            }
        }
        assertEquals(2, boss.mode);
        assertEquals(boss.maxHp, boss.hp);
        // With hp at hook.power + 100, one blow of hook.power leaves exactly 100. For example,
        // power 60 gives hp 160, which drops to 100.
        boss.hp = boss.maxHp = battle.hook.power + 100;
        boss.paused = true;
        boss.x = battle.hook.x;
        boss.y = battle.hook.y + 80;
        boss.refresh();
        Harness.press('8');
        for (int i = 0; i < 20 && boss.hitCount == 0; i++) {
            Harness.frames(1);
        }
        assertEquals(100, boss.hp);
        assertTrue(boss.escaping);
        assertEquals(4, boss.state);
        assertTrue(battle.player.reeling);

        // The boss is unpaused so it can finish escaping, and the hook is then left to stop before
        // the boss is moved back under it.
        boss.paused = false;
        for (int i = 0; i < 30 && boss.escaping; i++) {
            Harness.frames(1);
        }
        assertFalse(boss.escaping);
        for (int i = 0; i < 30 && battle.hook.speedY != 0; i++) {
            Harness.frames(1);
        }
        boss.paused = true;
        boss.x = battle.hook.x;
        boss.y = battle.hook.y + 80;
        boss.refresh();
        // The second cast brings hp to 0 and counts as a boss catch, not an instant kill.
        castUntil(boss);
        assertEquals(0, boss.hp);
        assertEquals(1, game.bossCaught);
        assertFalse(game.instantBossKill);
        Harness.frames(2);
        // Two more frames let the last rewardCounts slot record the boss.
        assertEquals(1, game.rewardCounts[game.rewardCounts.length - 1]);
    }

    @Test
    public void staminaRunsOutAndTheFreeReviveRefillsIt() throws Exception {
        GameEngine game = Harness.stage(0, 15);
        game.slotLevels[0] = 2;
        // With 1 stamina left, the out-of-stamina prompt (subState 6) appears within a few frames.
        game.battle.player.stamina = 1;
        for (int i = 0; i < 20 && game.subState != 6; i++) {
            Harness.frames(1);
        }
        assertEquals(6, game.subState);
        // The left soft key takes the free revive: revives stays 0, stamina is refilled and the
        // player is powered up.
        Harness.press(-6);
        assertEquals(0, game.subState);
        assertEquals(0, game.revives);
        assertEquals(game.battle.player.maxStamina, game.battle.player.stamina);
        assertTrue(game.battle.player.poweredUp);
    }

    @Test
    public void chargeSkillNeedsAChargeAndCatchesTheFishOnScreen() throws Exception {
        GameEngine game = Harness.stage(0, 15);
        Turret fish = lone(game, 49);
        // With no charge in skillInfo[0], key '7' changes nothing. With one charge it starts skill
        // type 0 and uses the charge up.
        game.skillInfo[0] = 0;
        Harness.press('7');
        assertEquals(0, game.subState);
        game.skillInfo[0] = 1;
        Harness.press('7');
        assertEquals(1, game.subState);
        assertEquals(0, game.skillType);
        assertEquals(0, game.skillInfo[0]);
        for (int i = 0; i < 200 && game.subState == 1; i++) {
            Harness.frames(1);
        }
        assertTrue(fish.caught);
        assertEquals(1, game.fishCaught);
        assertEquals(1, game.rewardCounts[1]);
    }

    @Test
    public void powerSkillNeedsFullPowerAndItsShotCatches() throws Exception {
        GameEngine game = Harness.stage(0, 15);
        BattleScene battle = game.battle;
        Turret fish = lone(game, 49);
        // One point under chargeCost is refused. Exactly chargeCost is accepted and empties power
        // to 0.
        battle.player.power = GameEngine.chargeCost() - 1;
        Harness.press('9');
        assertEquals(0, game.subState);
        battle.player.power = GameEngine.chargeCost();
        Harness.press('9');
        assertEquals(1, game.subState);
        assertEquals(1, game.skillType);
        assertEquals(0, battle.player.power);
        // skillStep 1 is the point where the shot waits for a tap.
        for (int i = 0; i < 100 && game.skillStep != 1; i++) {
            Harness.frames(1);
        }
        Sprite camera = Harness.canvas.camera;
        // The fish's world position is turned into screen coordinates through the canvas camera
        // before the tap.
        Harness.tap(camera.toLocalX(fish.x), camera.toLocalY(fish.y));
        Harness.frames(10);
        assertTrue(fish.caught);
        for (int i = 0; i < 150 && game.subState == 1; i++) {
            Harness.frames(1);
        }
        assertEquals(0, game.subState);
        assertEquals(1, game.fishCaught);
        // Counts the filled actor slots once the skill has ended; exactly one is expected.
        int fishes = 0;
        for (int i = 0; i < battle.actors.length; i++) {
            fishes += battle.actors[i] != null ? 1 : 0;
        }
        assertEquals(1, fishes);
    }

    @Test
    public void expLevelsThePlayerUpAndIsSaved() throws Exception {
        GameEngine game = Harness.stage(0, 15);
        CooldownRing player = game.battle.player;
        // expToNext - 1 plus a drop of 5 gives expToNext + 4, so the player reaches level 2 with 4
        // experience left over.
        player.exp = player.expToNext - 1;
        game.battle.spawnDrop((byte) 1, 5, player.x, player.y - 20, 0);
        Harness.frames(2);
        assertEquals(2, player.level);
        assertEquals(4, player.exp);
        assertEquals(GameEngine.expForLevel(2), player.expToNext);
        // Levelling up also recalculates expToNext and maxStamina for the new level.
        assertEquals(game.maxStamina(2), player.maxStamina);
        assertEquals(2, game.stats[0]);
        assertEquals(4, game.stats[1]);
    }
}

/*
 * Applies custom enchantment effects on the server side of a Fabric game: melee bonuses and
 * debuffs, arrow damage and redirection, shield counters, equipment attribute bonuses, and wear
 * changes for tools, fishing rods and shields, plus crossbow spread. register() hooks Fabric
 * events. The attack callback records each player's swing charge in CHARGE, and the damage hooks
 * later read it to gate full-strength effects. Per-entity data lives in weak-keyed maps, so
 * entries go away when the entity object is collected, and tick counts carry expiry. The mixins at
 * the end call into the same static helpers from game code, and a server stop clears most of the
 * maps.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1536;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_1667;
import net.minecraft.class_1676;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1829;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Fabric18AdvancedCombat {
    /**
     * Per-player timers and counters, created on demand by state() and cooldown(). Counterguard,
     * Hunter's Mark and any cooldown name all share one TemporaryState per player, so their keys
     * must stay distinct.
     */
    private static final Map<class_1657, TemporaryState> STATE = new WeakHashMap<class_1657, TemporaryState>();
    private static final Map<class_3222, Integer> COOLDOWNS = new WeakHashMap<class_3222, Integer>();
    // Staggered entities mapped to the tick at which their slowdown ends.
    private static final Map<class_1309, Integer> STAGGER = new WeakHashMap<class_1309, Integer>();
    /**
     * Projectiles that have already been redirected once. tryRicochet checks this set before
     * acting and adds to it afterward, so each projectile ricochets at most once.
     */
    private static final Set<class_1676> RICOCHET_USED = Collections.newSetFromMap(new WeakHashMap<class_1676, Boolean>());
    /**
     * Each player's attack charge as the swing began, since the game resets it before the hit
     * lands. Fabric18Combat reads it too.
     */
    static final Map<class_1657, Float> CHARGE = new WeakHashMap<class_1657, Float>();

    /**
     * Name-based UUIDs built from fixed strings come out the same on every run. That lets each
     * modifier be looked up and removed by id without being stored anywhere.
     */
    private static final UUID CLEAVING = UUID.nameUUIDFromBytes("enchantmentsreforged:cleaving_edge".getBytes(StandardCharsets.UTF_8));
    private static final UUID VITALITY = UUID.nameUUIDFromBytes("enchantmentsreforged:vitality".getBytes(StandardCharsets.UTF_8));
    private static final UUID GUARDING = UUID.nameUUIDFromBytes("enchantmentsreforged:guarding".getBytes(StandardCharsets.UTF_8));
    private static final UUID STAGGER_SPEED = UUID.nameUUIDFromBytes("enchantmentsreforged:stagger_speed".getBytes(StandardCharsets.UTF_8));
    private static final UUID GUARDING_BLOCK = UUID.nameUUIDFromBytes("enchantmentsreforged:guarding_block".getBytes(StandardCharsets.UTF_8));

    private Fabric18AdvancedCombat() {
    }

    public static void register() {
        // Only worlds with field_9236 unset record the charge. It is read before the hit, because
        // later in the attack it is already reset.
        AttackEntityCallback.EVENT.register((player, world, hand, target, hit) -> {
            if (!world.field_9236) CHARGE.put(player, player.method_7261(0.5f));
            // Returns the pass-through result, so the attack and any other registered handlers go
            // on as normal.
            return class_1269.field_5811;
        });
        // At the end of every server tick, refreshes each online player's equipment modifiers,
        // then expires finished staggers.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (class_3222 player : server.method_3760().method_14571()) {
                updateEquipment(player);
            }
            STAGGER.entrySet().removeIf(e -> {
                // A stagger recorded at tick 400 is stored as 430. Once the entity's tick counter
                // reaches 430, the speed modifier is removed and the entry is dropped.
                if (e.getKey().field_6012 >= e.getValue()) {
                    class_1324 speed = e.getKey().method_5996(class_5134.field_23723);
                    if (speed != null) {
                        speed.method_6200(STAGGER_SPEED);
                    }
                    return true;
                }
                return false;
            });
        });
        // Clears the entity maps, so no state carries over into a server started later in the same
        // process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            STATE.clear();
            STAGGER.clear();
            RICOCHET_USED.clear();
            Vampirism.NEXT.clear();
            Vampirism.REAPER.clear();
        });
    }

    /**
     * Acts only when the direct source is the attacking player itself, so arrows and other
     * projectiles are excluded. It also needs a victim other than the player and passes the PvP
     * check. Any armed counterguard value is used up here to raise the damage. Undertow then adds
     * effect field_5909 to victims where method_5637 is true, for 30 + 10 × level ticks; level 2
     * gives 50 ticks.
     */
    public static float modifyAdditionalDamage(class_1309 victim, class_1282 source, float amount) {
        if (!(source.method_5529() instanceof class_3222 player) || source.method_5526() != source.method_5529() || victim == player || !pvpAllowed(player, victim)) {
            return amount;
        }
        TemporaryState state = state(player);
        class_1799 weapon = player.method_6047();
        // Reads the value that shieldBlocked armed under the same key. It is zero when nothing is
        // armed.
        int counter = state.consumeValue("counterguard", player.field_6012);
        if (counter > 0) amount = Rules.addCappedDamageBonus(amount, counter, 1, 0.025, 0.12, 1.0);
        int undertow = level(weapon, Definition.UNDERTOW);
        if (victim.method_5637() && undertow > 0) {
            victim.method_6092(new class_1293(class_1294.field_5909, 30 + 10 * undertow, 0));
        }
        return amount;
    }

    /**
     * Runs only for direct player hits that dealt positive damage. Both Stagger and Cleaving Edge
     * need the charge stored in CHARGE to be full; a player with no entry counts as 0 and gets
     * neither.
     */
    public static void afterAdditionalDamage(class_1309 victim, class_1282 source, float damage) {
        if (!(source.method_5529() instanceof class_3222 attacker) || source.method_5526() != source.method_5529() || damage <= 0) return;
        if (!pvpAllowed(attacker, victim)) return;
        class_1799 weapon = attacker.method_6047();
        int stagger = level(weapon, Definition.STAGGER);
        // Stagger chance is 0.08 + 0.12 × level, capped at 0.75. Level 3 gives 0.44, and level 6
        // would give 0.80, which is cut to 0.75.
        if (stagger > 0 && CHARGE.getOrDefault(attacker, 0f) >= 1.0f
                && attacker.method_6051().nextFloat() < Math.min(0.75, 0.08 + 0.12 * stagger)) {
            victim.method_37222(new class_1293(class_1294.field_5909, 30, 0), attacker);
            class_1324 speed = victim.method_5996(class_5134.field_23723);
            // Adds the −0.5 speed modifier only if no modifier with that id is present. A repeat
            // stagger therefore leaves one modifier and only pushes the end tick below later.
            if (speed != null && speed.method_6199(STAGGER_SPEED) == null) {
                speed.method_26835(new class_1322(STAGGER_SPEED, "Enchantments Reforged Stagger", -0.5, class_1322.class_1323.field_6331));
            }
            // Overwrites any earlier end tick, so each new stagger restarts the 30-tick window.
            STAGGER.put(victim, victim.field_6012 + 30);
        }
        int cleave = level(weapon, Definition.CLEAVING_EDGE);
        // CLEAVE_GUARD keeps the splash damage below from triggering another cleave.
        if (cleave > 0 && weapon.method_7909() instanceof class_1829 && CHARGE.getOrDefault(attacker, 0f) >= 1.0f
                && attacker.method_24828() && !attacker.method_5624() && !attacker.method_5799() && attacker.field_6017 <= 0.0f
                && CLEAVE_GUARD.add(attacker.method_5667())) {
            try {
                // Searches a box around the victim grown by 2.5 + 0.25 × min(3, level), which is
                // 2.75 at level 1 and 3.25 from level 3. It hits only living entities of the
                // victim's own type, other than attacker and victim, that pass the PvP check.
                for (class_1309 other : attacker.field_6002.method_8390(class_1309.class, victim.method_5829().method_1014(2.5 + 0.25 * Math.min(3, cleave)), e ->
                        e != attacker && e != victim && e.method_5805() && e.method_5864() == victim.method_5864() && pvpAllowed(attacker, e))) {
                    // Splash damage is 0.1 × min(2, level) times the attacker's field_23721
                    // attribute. With an attribute value of 7 at level 2, that gives 1.4.
                    other.method_5643(class_1282.method_5532(attacker), (float) (attacker.method_26825(class_5134.field_23721) * 0.1 * Math.min(2, cleave)));
                }
            } finally {
                // Runs in finally, so the guard is lifted even if a splash hit throws. Otherwise
                // that attacker could never cleave again.
                CLEAVE_GUARD.remove(attacker.method_5667());
            }
        }
    }

    /**
     * Arms Counterguard from the level on the item returned by method_6030. It lasts 80 + 20 ×
     * level ticks and carries the level as its value, so level 2 lasts 120 ticks.
     * modifyAdditionalDamage later uses up that value.
     */
    public static void shieldBlocked(class_1657 wearer, class_1309 attacker) {
        if (!(wearer instanceof class_3222 player) || attacker == null) return;
        int guard = level(player.method_6030(), Definition.COUNTERGUARD);
        if (guard > 0 && pvpAllowed(player, attacker)) state(player).arm("counterguard", player.field_6012, 80 + 20 * guard, guard);
    }

    /**
     * Enchantments are read from the shooter's method_6047 stack at impact time, not from whatever
     * fired the projectile. Arrow-only effects need a class_1667; Frostshot applies to any
     * projectile.
     */
    public static void projectileHit(class_1676 projectile, class_1309 victim) {
        if (!(projectile.method_24921() instanceof class_3222 shooter) || projectile.field_6002.field_9236) return;
        if (!pvpAllowed(shooter, victim)) return;
        class_1799 weapon = shooter.method_6047();
        if (projectile instanceof class_1667 arrow) {
            int longshot = level(weapon, Definition.LONGSHOT);
            double distance = shooter.method_5739(victim);
            int mark = level(weapon, Definition.HUNTERS_MARK);
            // Counts this shooter's recent hits on this victim, keyed by the victim's UUID,
            // through TemporaryState.hit with a 100-tick window and a limit of 4.
            int hits = mark > 0 ? state(shooter).hit("hunters_mark", victim.method_5667(), shooter.field_6012, 100, 4) : 0;
            // Rewrites the arrow's base damage only when an enchantment applies and the distance
            // is positive.
            if ((longshot > 0 || mark > 0) && distance > 0) {
                arrow.method_7438(Rules.projectileDamage(arrow.method_7448(), hits, mark, 1.0, distance, longshot, 1.0));
            }
            int pin = level(weapon, Definition.PINNING);
            // Needs an arrow moving at least 2.8 blocks per tick, as from a full draw. Chance is 0.12
            // * level, capped at 0.7; level 3 gives 0.36.
            if (pin > 0 && projectile.method_18798().method_1033() >= 2.8
                    && shooter.method_6051().nextFloat() < Math.min(0.7, 0.12 * pin)) {
                // Uses amplifier 1, one step above Frostshot and Undertow, for 30 + 15 × level
                // ticks.
                victim.method_6092(new class_1293(class_1294.field_5909, 30 + 15 * pin, 1));
            }
        }
        int frost = level(weapon, Definition.FROSTSHOT);
        // Level 2 gives 60 ticks at amplifier 0.
        if (frost > 0) victim.method_6092(new class_1293(class_1294.field_5909, 30 + 15 * frost, 0));
    }

    /**
     * Returns true only after the projectile has been turned toward a new target. On false the hit
     * goes ahead as usual.
     */
    public static boolean tryRicochet(class_1665 projectile, class_1309 originalTarget) {
        if (projectile.field_6002.field_9236 || RICOCHET_USED.contains(projectile) || !(projectile.method_24921() instanceof class_3222 shooter)) {
            return false;
        }
        class_1799 weapon = shooter.method_6047();
        int level = level(weapon, Definition.RICOCHET);
        // Chance is 0.22 × level, capped at 0.65. Level 2 gives 0.44, and level 3 would give 0.66,
        // which is cut to 0.65.
        if (level <= 0 || shooter.method_6051().nextFloat() >= Math.min(0.65, 0.22 * level)) return false;
        class_1309 target = null;
        double best = Double.MAX_VALUE;
        // Looks within 8 blocks of the original target and keeps the candidate with the smallest
        // squared distance to the projectile. The shooter, the original target, dead entities and
        // PvP-blocked players are skipped.
        for (class_1309 candidate : projectile.field_6002.method_8390(class_1309.class, originalTarget.method_5829().method_1014(8.0), e ->
                e != originalTarget && e != shooter && e.method_5805() && pvpAllowed(shooter, e))) {
            double distance = projectile.method_5858(candidate);
            if (distance < best) {
                best = distance;
                target = candidate;
            }
        }
        if (target == null) return false;
        // Builds a unit vector from the projectile's position to the centre of the target's box.
        // The shot keeps its current speed, but never less than 0.8, and uses zero divergence so
        // it flies straight at the target.
        class_243 aim = target.method_5829().method_1005().method_1020(projectile.method_19538()).method_1029();
        double speed = projectile.method_18798().method_1033();
        projectile.method_7485(aim.field_1352, aim.field_1351, aim.field_1350, (float) Math.max(0.8, speed), 0.0f);
        projectile.field_6007 = true;
        // Marks the projectile as used, so a second impact cannot bounce it again.
        RICOCHET_USED.add(projectile);
        return true;
    }

    /**
     * Applies only to objects whose exact class is class_1667, so subclasses are excluded. It also
     * needs method_7460 equal to −1, method_7447 not positive, and a server-player owner.
     */
    public static void salvageArrow(class_1665 projectile) {
        if (projectile.getClass() != class_1667.class || ((class_1667) projectile).method_7460() != -1 || projectile.method_7447() > 0
                || !(projectile.method_24921() instanceof class_3222 shooter)) return;
        class_1799 weapon = shooter.method_6047();
        int level = level(weapon, Definition.SALVAGE);
        // Skipped when the weapon also has enchantment field_9125 or method_7337 is true for the
        // shooter. Otherwise the chance is 0.08 × level, capped at 0.35, so level 3 gives 0.24.
        if (level <= 0 || class_1890.method_8225(class_1893.field_9125, weapon) > 0 || shooter.method_7337()
                || shooter.method_6051().nextFloat() >= Math.min(0.35, 0.08 * level)) return;
        projectile.field_7572 = class_1665.class_1666.field_7593;
    }

    /**
     * Called every tick. Vitality adds 0.5 health per level of the highest-level armor piece,
     * capped at 4.0, so level 3 gives 1.5. Guarding adds 0.05 armor per level of the method_6079
     * stack, but only while method_6039 is true; at other times the amount is 0, which removes the
     * modifier.
     */
    static void updateEquipment(class_3222 player) {
        class_1324 health = player.method_5996(class_5134.field_23716);
        if (health != null) setEquipmentModifier(health, VITALITY, "Enchantments Reforged Vitality", Math.min(4.0, 0.5 * armorLevel(player, Definition.VITALITY)));
        class_1799 shield = player.method_6079();
        int guarding = level(shield, Definition.GUARDING);
        class_1324 armor = player.method_5996(class_5134.field_23724);
        if (armor != null) setEquipmentModifier(armor, GUARDING_BLOCK, "Enchantments Reforged Guarding", guarding > 0 && player.method_6039() ? 0.05 * guarding : 0.0);
    }

    // Replaces the modifier only when its amount changed; a non-positive amount removes it.
    private static void setEquipmentModifier(class_1324 attribute, UUID id, String name, double amount) {
        // Because this runs every tick, leaving an unchanged modifier in place avoids removing and
        // re-adding it each time.
        class_1322 current = attribute.method_6199(id);
        if (amount <= 0.0) {
            if (current != null) attribute.method_6200(id);
        } else if (current == null || Double.compare(current.method_6186(), amount) != 0) {
            if (current != null) attribute.method_6200(id);
            attribute.method_26835(new class_1322(id, name, amount, class_1322.class_1323.field_6328));
        }
    }

    private static void reaper(class_3222 player) {
        int level = level(player.method_6047(), Definition.REAPER);
        if (level <= 0 || player.field_6012 < Vampirism.REAPER.getOrDefault(player, 0)
                || player.method_6051().nextFloat() >= Math.min(0.35, 0.12 * level)) return;
        class_1799 stack = player.method_6047();
        if (stack.method_7963() && stack.method_7919() > 0) stack.method_7974(stack.method_7919() - 1);
        Vampirism.REAPER.put(player, player.field_6012 + 200);
    }

    private static void moltenSkin(class_1657 wearer, class_3222 attacker) {
        int level = armorLevel(wearer, Definition.MOLTEN_SKIN);
        if (level > 0) attacker.method_5639(2 + level);
    }

    /**
     * Takes the highest level among the four listed slots rather than a sum, and returns 0 when
     * none has the enchantment.
     */
    private static int armorLevel(class_1309 entity, Definition definition) {
        int out = 0;
        for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) {
            out = Math.max(out, level(entity.method_6118(slot), definition));
        }
        return out;
    }

    /**
     * Looks up the enchantment registered as enchantmentsreforged:<id> and returns its level on
     * the stack.
     */
    public static int level(class_1799 stack, Definition definition) {
        return class_1890.method_8225(class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged", definition.id())), stack);
    }

    private static TemporaryState state(class_1657 player) {
        return STATE.computeIfAbsent(player, k -> new TemporaryState());
    }

    /**
     * Returns whatever TemporaryState.take reports for this name. It shares the per-player state
     * with the combat effects, so the name must not match their keys.
     */
    static boolean cooldown(class_3222 player, String name, int ticks) {
        return STATE.computeIfAbsent(player, k -> new TemporaryState()).take(name, player.field_6012, ticks);
    }

    static int adjustEndurance(class_1799 stack, int next, class_3222 player) {
        return Endurance.adjusted(stack, next, player);
    }

    /**
     * Non-player targets are always allowed. Player targets are allowed only when the server's
     * method_3852 returns true.
     */
    private static boolean pvpAllowed(class_3222 player, class_1309 target) {
        return !(target instanceof class_1657) || player.method_5682().method_3852();
    }

    private static final class Vampirism {
        static final Map<class_3222, Integer> NEXT = new WeakHashMap<class_3222, Integer>();
        static final Map<class_3222, Integer> REAPER = new WeakHashMap<class_3222, Integer>();
    }

    private static final class Endurance {
        /**
         * Each player's current mining streak, which adjusted() reads.
         */
        static final Map<class_3222, Mining> STREAK = new WeakHashMap<class_3222, Mining>();

        static void remember(class_3222 player, class_1799 stack, long now) {
            Mining mining = STREAK.get(player);
            if (mining == null || mining.stack != stack || now - mining.last > 100) mining = new Mining(stack, now, 0);
            mining.last = now;
            mining.count = Math.min(12, mining.count + 1);
            STREAK.put(player, mining);
        }

        // Scales durability loss by the current mining streak, carrying the fractional part over.
        public static int adjusted(class_1799 stack, int next, class_3222 player) {
            if (player == null) return next;
            Mining mining = STREAK.get(player);
            // Keeps the vanilla value unless the streak belongs to this same stack object, its
            // last entry is within 100 ticks of the world time, and it has a positive count.
            if (mining == null || mining.stack != stack || player.field_6002.method_8510() - mining.last > 100 || mining.count == 0) return next;
            int damage = next - stack.method_7919();
            if (damage <= 0) return next;
            // The fractional part carries over between calls. If the factor works out to 0.7, one
            // point of damage yields 0.7, which floors to 0 and keeps 0.7. The next point gives
            // 1.4, which applies 1 and keeps 0.4.
            double adjusted = damage * (1.0 - Rules.endurance(mining.count, Fabric18AdvancedCombat.level(stack, Definition.ENDURANCE), 1.0)) + mining.remainder;
            int actual = (int) Math.floor(adjusted);
            mining.remainder = adjusted - actual;
            return stack.method_7919() + actual;
        }

        /**
         * Streak record. The stack is compared by identity, last is the world time of the latest
         * entry, count is the streak length, and remainder is the unapplied fractional wear.
         */
        static final class Mining {
            final class_1799 stack;
            long last;
            int count;
            double remainder;

            Mining(class_1799 stack, long time, int count) {
                this.stack = stack;
                this.last = time;
                this.count = count;
            }
        }
    }

    /**
     * UUIDs of attackers whose cleave splash is in progress. The splash damage in
     * afterAdditionalDamage re-enters this code, and membership blocks a nested cleave.
     */
    private static final Set<UUID> CLEAVE_GUARD = ConcurrentHashMap.newKeySet();

    @Mixin(class_1799.class)
    abstract static class EnduranceMixin {
        /**
         * Rewrites the value passed to setDamage; a null player leaves it unchanged. The mining
         * streak is the one Fabric18EnduranceState records on each break.
         */
        @Redirect(method = "damage(ILjava/util/Random;Lnet/minecraft/server/network/ServerPlayerEntity;)Z", at = @At(value = "INVOKE", target = "Lnet/minecraft/item/ItemStack;setDamage(I)V"))
        private void endurance(class_1799 stack, int damage, int amount, Random random, class_3222 player) {
            // Stores the wear computed by Fabric18EnduranceState in place of the value the game
            // would have set.
            stack.method_7974(Fabric18EnduranceState.adjustDamage(stack, damage, player));
        }
    }

    @Mixin(class_1536.class)
    abstract static class FishingMixin {
        /**
         * Replaces the wear amount the fishing hook passes to the rod on use. This happens only on
         * the server side and only when the owner is a server player; the value comes from Firm
         * Line's level and a random float from the world.
         */
        @ModifyArg(method = "use(Lnet/minecraft/item/ItemStack;)I", at = @At(value = "INVOKE", target = "Lnet/minecraft/item/ItemStack;damage(I)Lnet/minecraft/item/ItemStack;"), index = 0)
        private int firmLine(int amount, class_1799 rod) {
            class_1536 hook = (class_1536) (Object) this;
            if (hook.field_6002.field_9236 || !(hook.method_24921() instanceof class_3222)) return amount;
            return Rules.firmLineWear(amount, level(rod, Definition.FIRM_LINE), hook.field_6002.field_9229.nextFloat(), 0.12, 1.0);
        }
    }

    @Mixin(class_1657.class)
    abstract static class ShieldMixin {
        /**
         * Runs after the game has processed a shield hit, so a blocked attack arms Counterguard.
         */
        @Inject(method = "takeShieldHit(Lnet/minecraft/entity/LivingEntity;)V", at = @At("RETURN"))
        private void counterguard(class_1309 attacker, CallbackInfo ci) {
            shieldBlocked((class_1657) (Object) this, attacker);
        }

        /**
         * Guarding gives a chance of 0.12 × level, capped at 0.45, to cancel that shield wear
         * entirely. Level 2 gives 0.24, and level 4 would give 0.48, which is cut to 0.45.
         */
        @ModifyArg(method = "damageShield(F)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/item/ItemStack;damage(I)Lnet/minecraft/item/ItemStack;"), index = 0)
        private int guarding(int amount) {
            class_1657 player = (class_1657) (Object) this;
            int level = level(player.method_6030(), Definition.GUARDING);
            return level > 0 && player.method_6051().nextFloat() < Math.min(0.45, 0.12 * level) ? 0 : amount;
        }
    }

    @Mixin(class_1764.class)
    abstract static class SteadyAimMixin {
        // Scales the divergence parameter, the second float, which every shot of the volley uses.
        @ModifyVariable(method = "shootAll(Lnet/minecraft/world/World;Lnet/minecraft/entity/LivingEntity;Lnet/minecraft/util/Hand;Lnet/minecraft/item/ItemStack;FF)V", at = @At("HEAD"), ordinal = 1, argsOnly = true)
        private float spread(float value, class_1937 world, class_1309 user, class_1268 hand, class_1799 crossbow, float velocity, float divergence) {
            int level = level(crossbow, Definition.STEADY_AIM);
            // Without Steady Aim the factor is 1. Level 1 gives 0.90, and level 3 or higher gives
            // 0.80.
            return value * (level > 0 ? Math.max(0.5f, 0.95f - 0.05f * Math.min(3, level)) : 1.0f);
        }
    }
}

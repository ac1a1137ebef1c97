/*
 * Adds server-side combat, mining, fishing, ranged and armor enchantment effects for Fabric by
 * combining event callbacks, mixins into item, bobber, crossbow and player code, and public hooks
 * (modifyDamage, afterDamage, projectileHit, tryRicochet, salvageArrow) that outside code calls.
 * Most timed effects go through a per-player TemporaryState. One hook arms a value, such as
 * retaliation or counterguard, and a later modifyDamage call consumes it. The server tick handler
 * refreshes attribute modifiers, applies glide lift and expires stagger slowdowns. Static weak
 * maps hold the per-entity state, and they are cleared when the server stops.
 */
package com.zallatec.enchantmentsreforged.platform.fabric16;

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
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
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
import net.minecraft.class_1810;
import net.minecraft.class_1829;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Fabric16AdvancedCombat {
    /**
     * Per-player TemporaryState holding hit counters and armed values. Weak keys let an entry go
     * once its player is no longer referenced elsewhere.
     */
    private static final Map<class_1657, TemporaryState> STATE = new WeakHashMap<>();
    private static final Map<class_3222, Integer> COOLDOWNS = new WeakHashMap<>();
    /**
     * Maps a staggered entity to the field_6012 value at which the tick handler removes its
     * STAGGER_SPEED modifier.
     */
    private static final Map<class_1309, Integer> STAGGER = new WeakHashMap<>();
    /**
     * Projectiles that have already been redirected, so tryRicochet turns each one at most once.
     */
    private static final Set<class_1676> RICOCHET_USED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Name-based UUIDs come out the same on every run, so each attribute modifier can be found and
     * removed by ID before it is re-added.
     */
    private static final UUID CLEAVING = UUID.nameUUIDFromBytes("enchantmentsreforged:cleaving_edge".getBytes(StandardCharsets.UTF_8));
    private static final UUID VITALITY = UUID.nameUUIDFromBytes("enchantmentsreforged:vitality".getBytes(StandardCharsets.UTF_8));
    private static final UUID GLIDER = UUID.nameUUIDFromBytes("enchantmentsreforged:glider".getBytes(StandardCharsets.UTF_8));
    private static final UUID GUARDING = UUID.nameUUIDFromBytes("enchantmentsreforged:guarding".getBytes(StandardCharsets.UTF_8));
    private static final UUID STAGGER_SPEED = UUID.nameUUIDFromBytes("enchantmentsreforged:stagger_speed".getBytes(StandardCharsets.UTF_8));
    private static final UUID GUARDING_BLOCK = UUID.nameUUIDFromBytes("enchantmentsreforged:guarding_block".getBytes(StandardCharsets.UTF_8));
    /**
     * The field_6012 value on the last tick a player was flagged by method_6128. The fall-damage
     * branch of modifyDamage compares against it.
     */
    private static final Map<class_3222, Integer> LAST_GLIDE = new WeakHashMap<>();
    // Each player's attack charge as the swing began, since the game resets it before the hit lands.
    private static final Map<class_1657, Float> CHARGE = new WeakHashMap<>();

    private Fabric16AdvancedCombat(){}

    public static void register(){
        AttackEntityCallback.EVENT.register((player, world, hand, target, hit) -> {
            // Every path returns the same class_1269 value, so the callback only adds side
            // effects. The charge is stored before the PvP check so modifyDamage can read it for
            // any hit.
            if(world.field_9236 || !(player instanceof class_3222 attacker) || !(target instanceof class_1309 victim)) return class_1269.field_5811;
            CHARGE.put(player, player.method_7261(0.5f));
            if(!pvpAllowed(attacker, victim)) return class_1269.field_5811;
            class_1799 weapon = player.method_5998(hand);
            int cleaving = level(weapon, Definition.CLEAVING_EDGE);
            if(cleaving > 0 && player.method_7261(0.5f) >= 1f && weapon.method_7909() instanceof class_1829 && player.method_24828() && !player.method_5624() && !player.method_5799() && player.field_6017 <= 0f){
                // Range grows by 0.25 per level from 2.5 and stops at level 3: level 1 gives 2.75,
                // level 3 or higher gives 3.25.
                double range = 2.5 + .25 * Math.min(3, cleaving);
                for(class_1309 other : world.method_8390(class_1309.class, new class_238(victim.method_24515()).method_1014(range), e -> e != player && e != victim && e.method_5805() && e.method_5864() == victim.method_5864() && pvpAllowed(attacker, e))){
                    // The guard holds the attacker's UUID while each splash hit is dealt. The
                    // cleave branch in modifyDamage then fails its own guard add and deals no
                    // further splash. Example: level 2 with a field_23721 value of 8 splashes 0.10
                    // × 2 × 8 = 1.6.
                    if(other.method_5864() == victim.method_5864() && CLEAVE_GUARD.add(player.method_5667())){
                        try{
                            other.method_5643(class_1282.method_5532(attacker), (float)(.10 * Math.min(2, cleaving) * attacker.method_26825(class_5134.field_23721)));
                        }finally{
                            CLEAVE_GUARD.remove(player.method_5667());
                        }
                    }
                }
            }
            return class_1269.field_5811;
        });
        // Runs after each server tick. It refreshes every online player's equipment effects and
        // glide time, then expires staggers.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (class_3222 player : server.method_3760().method_14571()) {
                updateEquipment(player);
                if (player.method_6128()) {
                    LAST_GLIDE.put(player, player.field_6012);
                }
            }
            // An entry stays while the entity's counter is below its deadline. Example: staggered
            // at 200, stored 230, so on the first tick at 230 or later the speed modifier is
            // removed and the entry dropped.
            STAGGER.entrySet().removeIf(e -> {
                if (e.getKey().field_6012 < e.getValue()) {
                    return false;
                }
                class_1324 speed = e.getKey().method_5996(class_5134.field_23723);
                if (speed != null) {
                    speed.method_6200(STAGGER_SPEED);
                }
                return true;
            });
        });
        // Only server worlds and server players count. The streak is recorded only for a
        // class_1810 tool carrying ENDURANCE.
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, block) -> {
            if (!(world instanceof class_3218) || !(player instanceof class_3222 miner)) {
                return;
            }
            class_1799 tool = miner.method_6047();
            int endurance = level(tool, Definition.ENDURANCE);
            if (endurance > 0 && tool.method_7909() instanceof class_1810) {
                Endurance.remember(miner, tool, world.method_8510());
            }
        });
        // The maps are static, so without this, state from one server run would carry into the
        // next one started in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            STATE.clear();
            STAGGER.clear();
            LAST_GLIDE.clear();
            RICOCHET_USED.clear();
            Endurance.STREAK.clear();
            Vampirism.NEXT.clear();
            Vampirism.REAPER.clear();
        });
    }

    private static final class Endurance {
        /**
         * One player's mining streak. The stack is compared by identity, count is capped at 12,
         * and remainder carries fractional wear between damage events.
         */
        static final class Mining {
            final class_1799 stack;
            long last;
            int count;
            double remainder;
            Mining(class_1799 stack, long last, int count) {
                this.stack = stack;
                this.last = last;
                this.count = count;
            }
        }

        static final Map<class_3222, Mining> STREAK = new WeakHashMap<>();

        /**
         * The streak restarts at count 1 when the stack differs or more than 100 world-time units
         * passed. Example: breaks at 1000 and 1050 give count 2, and a break at 1200 (gap 150)
         * restarts at 1.
         */
        static void remember(class_3222 player, class_1799 stack, long time) {
            Mining mining = STREAK.get(player);
            if (mining == null || mining.stack != stack || time - mining.last > 100) {
                mining = new Mining(stack, time, 0);
            }
            mining.last = time;
            mining.count = Math.min(12, mining.count + 1);
            STREAK.put(player, mining);
        }

        /**
         * Scales only the increase in damage. Example: current damage 10 and next 12 give an
         * increase of 2. If Rules.endurance returned 0.25, exact is 1.5, so 11 is returned and 0.5
         * is carried. Next time 2 × 0.75 + 0.5 = 2.0 adds a full 2. With a null player, no fresh
         * streak, or a non-positive increase, nextDamage is returned unchanged.
         */
        public static int adjusted(class_1799 stack, int nextDamage, class_3222 player) {
            if (player == null) {
                return nextDamage;
            }
            Mining mining = STREAK.get(player);
            if (mining == null || mining.stack != stack || player.field_6002.method_8510() - mining.last > 100 || mining.count == 0) {
                return nextDamage;
            }
            int damage = nextDamage - stack.method_7919();
            if (damage <= 0) {
                return nextDamage;
            }
            // Fractional wear is carried over to the next damage event.
            double exact = damage * (1.0 - Rules.endurance(mining.count, level(stack, Definition.ENDURANCE), 1.0)) + mining.remainder;
            int out = (int) Math.floor(exact);
            mining.remainder = exact - out;
            return stack.method_7919() + out;
        }
    }

    // Players whose cleave splash is being dealt, so the splash hits do not cleave again.
    private static final Set<UUID> CLEAVE_GUARD = ConcurrentHashMap.newKeySet();

    @Mixin(class_1799.class)
    abstract static class EnduranceMixin {
        /**
         * Replaces the setDamage call inside ItemStack.damage, so every wear step of a stack
         * damaged with a server player passes through Endurance.adjusted.
         */
        @Redirect(
            method = "damage(ILjava/util/Random;Lnet/minecraft/server/network/ServerPlayerEntity;)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/item/ItemStack;setDamage(I)V")
        )
        private void endurance(class_1799 stack, int next, int amount, Random random, class_3222 player) {
            stack.method_7974(Endurance.adjusted(stack, next, player));
        }
    }


    @Mixin(class_1536.class)
    abstract static class FishingMixin {
        /**
         * Changes the wear amount passed to the rod's damage call in the bobber's use method. It
         * applies only on the server side with a server-player owner. Rules.firmLineWear gets the
         * level and a random float from the world.
         */
        @ModifyArg(method = "use(Lnet/minecraft/item/ItemStack;)I", at = @At(value = "INVOKE", target = "Lnet/minecraft/item/ItemStack;damage(I)Lnet/minecraft/item/ItemStack;"), index = 0)
        private int firmLine(int amount, class_1799 rod) {
            class_1536 bobber = (class_1536) (Object) this;
            if (bobber.field_6002.field_9236 || !(bobber.method_24921() instanceof class_3222)) {
                return amount;
            }
            return Rules.firmLineWear(amount, level(rod, Definition.FIRM_LINE), bobber.field_6002.field_9229.nextFloat(), .12, 1);
        }
    }

    @Mixin(class_1764.class)
    abstract static class SteadyAimMixin {
        // Changes the divergence parameter, the second float, which every shot of the volley uses.
        @ModifyVariable(method = "shootAll(Lnet/minecraft/world/World;Lnet/minecraft/entity/LivingEntity;Lnet/minecraft/util/Hand;Lnet/minecraft/item/ItemStack;FF)V", at = @At("HEAD"), ordinal = 1, argsOnly = true)
        private float spread(float divergence, class_1937 world, class_1309 shooter, class_1268 hand, class_1799 crossbow, float speed, float noise) {
            int level = level(crossbow, Definition.STEADY_AIM);
            // The multiplier is 0.90 at level 1, 0.85 at level 2 and 0.80 at level 3 or higher,
            // since the level is capped at 3. Without the enchantment it is 1.
            return divergence * (level > 0 ? Math.max(.5f, .95f - .05f * Math.min(3, level)) : 1f);
        }
    }

    @Mixin(class_1657.class)
    abstract static class ShieldMixin {
        /**
         * Runs after takeShieldHit finishes, so counterguard is armed only once the block itself
         * has been handled.
         */
        @Inject(method = "takeShieldHit(Lnet/minecraft/entity/LivingEntity;)V", at = @At("RETURN"))
        private void counterguard(class_1309 attacker, CallbackInfo ci) {
            shieldBlocked((class_1657) (Object) this, attacker);
        }

        @ModifyArg(method = "damageShield(F)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/item/ItemStack;damage(I)Lnet/minecraft/item/ItemStack;"), index = 0)
        private int guarding(int amount) {
            class_1657 player = (class_1657) (Object) this;
            int level = level(player.method_6030(), Definition.GUARDING);
            // Skips shield wear entirely with chance 0.12 per level, capped at 0.45. Example:
            // level 2 gives 0.24, and level 4 or higher gives 0.45. The level is read from the
            // item in use, method_6030.
            return level > 0 && player.method_6051().nextFloat() < Math.min(.45, .12 * level) ? 0 : amount;
        }
    }

    /**
     * Damage from sources named flyIntoWall or fall returns early once reduced. Player bonuses
     * apply only when the attacker is also the direct source (so projectiles are excluded) and the
     * hit isn't self-inflicted. Each bonus takes the amount left by the previous one, so the order
     * of these steps changes the result.
     */
    public static float modifyDamage(class_1309 victim, class_1282 source, float amount) {
        if (source.method_5525().equals("flyIntoWall")) {
            int cushioning = armorLevel(victim, Definition.CUSHIONING);
            if (cushioning > 0) {
                return Rules.reduceDamage(amount, cushioning, .20, .60, 1);
            }
        }
        if (source.method_5525().equals("fall") && victim instanceof class_3222 player) {
            int soft = level(player.method_6118(class_1304.field_6174), Definition.SOFT_LANDING);
            // The -10000 default keeps a player with no recorded glide out of range. Soft landing
            // applies only within 40 counter units of the last glide.
            if (soft > 0 && player.field_6012 - LAST_GLIDE.getOrDefault(player, -10000) <= 40) {
                return Rules.reduceDamage(amount, soft, .15, .35, 1);
            }
        }
        if (!(source.method_5529() instanceof class_3222 attacker) || source.method_5526() != source.method_5529() || victim == attacker || !pvpAllowed(attacker, victim)) {
            return amount;
        }
        TemporaryState state = state(attacker);
        class_1799 weapon = attacker.method_6047();
        int executioner = level(weapon, Definition.EXECUTIONER);
        // Applies at 30% of max health or less. Example: max 20 means health 6 or below.
        if (executioner > 0 && victim.method_6032() <= victim.method_6063() * .30f) {
            amount = Rules.addCappedDamageBonus(amount, executioner, 1, .05, .18, 1);
        }

        int precision = level(weapon, Definition.PRECISION);
        // Uses the charge stored when the swing began and needs the victim at full health.
        if (precision > 0 && Rules.charged(CHARGE.getOrDefault(attacker, 0f)) && victim.method_6032() >= victim.method_6063()) {
            amount = Rules.addCappedDamageBonus(amount, precision, 1, .04, .15, 1);
        }

        int momentum = level(weapon, Definition.MOMENTUM);
        if (momentum > 0) {
            int hits = state.hit("momentum", victim.method_5667(), attacker.field_6012, 50, 4);
            // Hits on the same victim inside the window are counted up to 4. Subtracting one means
            // the first hit gets no bonus, and the fourth gets three steps.
            amount = Rules.addCappedDamageBonus(amount, momentum, Math.max(0, hits - 1), .025, .20, 1);
        }

        // consumeValue returns the armed level once, so a retaliation or counterguard bonus boosts
        // only the next qualifying hit.
        int retaliation = state.consumeValue("retaliation", attacker.field_6012);
        if (retaliation > 0) {
            amount = Rules.addCappedDamageBonus(amount, retaliation, 1, .06, .15, 1);
        }

        int counter = state.consumeValue("counterguard", attacker.field_6012);
        if (counter > 0) {
            amount = Rules.addCappedDamageBonus(amount, counter, 1, .025, .12, 1);
        }

        int stagger = level(weapon, Definition.STAGGER);
        // Chance is 0.08 + 0.12 per level, capped at 0.75. Example: level 1 gives 0.20 and level 3
        // gives 0.44. The modifier is added only when absent, so repeat staggers don't stack it,
        // but the 30-count deadline is pushed back each time.
        if (stagger > 0 && CHARGE.getOrDefault(attacker, 0f) >= 1f && attacker.method_6051().nextFloat() < Math.min(.75, .08 + .12 * stagger)) {
            victim.method_6092(new class_1293(class_1294.field_5909, 30, 0));
            class_1324 speed = victim.method_5996(class_5134.field_23723);
            if (speed != null && speed.method_6199(STAGGER_SPEED) == null) {
                speed.method_26835(new class_1322(STAGGER_SPEED, "Enchantments Reforged Stagger", -.5, class_1322.class_1323.field_6331));
            }
            STAGGER.put(victim, victim.field_6012 + 30);
        }

        if (victim.method_5637() && level(weapon, Definition.UNDERTOW) > 0) {

            // Duration is 30 + 10 per level: level 2 gives 50.
            victim.method_6092(new class_1293(class_1294.field_5909, 30 + 10 * level(weapon, Definition.UNDERTOW), 0));
        }

        int cleaving = level(weapon, Definition.CLEAVING_EDGE);
        // Repeats the charge, ground and item conditions from the attack callback. The guard stops
        // splash hits dealt here from cleaving again when they re-enter this method.
        if (cleaving > 0 && weapon.method_7909() instanceof class_1829 && CHARGE.getOrDefault(attacker, 0f) >= 1f && attacker.method_24828() && !attacker.method_5624() && !attacker.method_5799() && attacker.field_6017 <= 0f) {
            if(CLEAVE_GUARD.add(attacker.method_5667())){
                try{
                    for (class_1309 other : attacker.field_6002.method_8390(class_1309.class, victim.method_5829().method_1014(2.5 + .25 * Math.min(3, cleaving)), e -> e != attacker && e != victim && e.method_5805() && e.method_5864() == victim.method_5864())) {
                        other.method_5643(class_1282.method_5532(attacker), (float)(attacker.method_26825(class_5134.field_23721) * .10 * Math.min(2, cleaving)));
                    }
                }finally{
                    CLEAVE_GUARD.remove(attacker.method_5667());
                }
            }
        }
        return amount;
    }

    /**
     * A hurt server player arms retaliation from its method_6047 item for 100 + 20 per level
     * (level 2 gives 140), with the level as its value. Attacker effects then need a direct,
     * positive, PvP-permitted hit.
     */
    public static void afterDamage(class_1309 victim, class_1282 source, float amount) {
        if (victim instanceof class_3222 wearer && amount > 0) {
            int retaliation = level(wearer.method_6047(), Definition.RETALIATION);
            if (retaliation > 0) {
                state(wearer).arm("retaliation", wearer.field_6012, 100 + 20 * retaliation, retaliation);
            }
        }
        if (!(source.method_5529() instanceof class_3222 attacker) || source.method_5526() != attacker || amount <= 0 || !pvpAllowed(attacker, victim)) {
            return;
        }
        int frost = level(attacker.method_6047(), Definition.FROSTBITE);
        // Only once the same victim has taken three hits within the 60 window. The base duration
        // 30 + 10 per level is passed through frostguardSlowTicks with the victim's FROSTGUARD
        // level.
        if (frost > 0 && state(attacker).hit("frostbite", victim.method_5667(), attacker.field_6012, 60, 3) >= 3) {
            victim.method_6092(new class_1293(class_1294.field_5909, frostguardSlowTicks(victim, 30 + 10 * frost), 0));
        }

        // Checked after the damage, so this runs when a non-player victim's health has dropped to
        // zero or below.
        if (victim.method_6032() <= 0 && !(victim instanceof class_1657)) reaper(attacker);
        if (attacker.method_6032() < attacker.method_6063()) {
            int vampirism = level(attacker.method_6047(), Definition.VAMPIRISM);
            // Needs missing health and an elapsed cooldown. Chance is 0.12 per level and the heal
            // is 0.5 per level capped at 1.5. Example: level 2 has a 0.24 chance to heal 1.0, then
            // waits 100.
            if (vampirism > 0 && attacker.field_6012 >= Vampirism.NEXT.getOrDefault(attacker, 0) && attacker.method_6051().nextFloat() < Math.min(1, .12 * vampirism)) {
                attacker.method_6025((float) Math.min(1.5, .5 * vampirism));
                Vampirism.NEXT.put(attacker, attacker.field_6012 + 100);
            }
        }
        if (victim instanceof class_1657 player) moltenSkin(player, attacker);
    }

    public static void shieldBlocked(class_1657 wearer, class_1309 attacker) {
        if (!(wearer instanceof class_3222 player) || attacker == null) {
            return;
        }
        // Counterguard is read from the item in use and armed for 80 + 20 per level, to be
        // consumed by the player's next qualifying hit in modifyDamage.
        int guard = level(player.method_6030(), Definition.COUNTERGUARD);
        if (guard > 0 && pvpAllowed(player, attacker)) {
            state(player).arm("counterguard", player.field_6012, 80 + 20 * guard, guard);
        }
    }

    /**
     * Enchantment levels come from the shooter's method_6047 item when the hit is processed, which
     * may not be the item that fired.
     */
    public static void projectileHit(class_1676 projectile, class_1309 victim) {
        if (!(projectile.method_24921() instanceof class_3222 shooter) || projectile.field_6002.field_9236) {
            return;
        }
        if (!pvpAllowed(shooter, victim)) {
            return;
        }
        class_1799 bow = shooter.method_6047();

        if (projectile instanceof class_1667 arrow) {
            int longshot = level(bow, Definition.LONGSHOT);
            double distance = shooter.method_5739(victim);
            int mark = level(bow, Definition.HUNTERS_MARK);
            // The mark counter advances only with HUNTERS_MARK, counting up to 4 hits on one
            // victim within 100. Otherwise hits stays 0.
            int hits = mark > 0 ? state(shooter).hit("hunters_mark", victim.method_5667(), shooter.field_6012, 100, 4) : 0;
            // A zero distance skips the call, so Rules.projectileDamage never sees it. The arrow's
            // current base damage is replaced with the returned value.
            if ((longshot > 0 || mark > 0) && distance > 0) {
                arrow.method_7438(Rules.projectileDamage(arrow.method_7448(), hits, mark, 1, distance, longshot, 1));
            }
            int pin = level(bow, Definition.PINNING);
            // Pinning needs an arrow moving at least 2.8 blocks per tick, as from a full draw. Its
            // chance is 0.12 per level, capped at 0.70.
            if (pin > 0 && projectile.method_18798().method_1033() >= 2.8 && shooter.method_6051().nextFloat() < Math.min(.70, .12 * pin)) {
                victim.method_6092(new class_1293(class_1294.field_5909, 30 + 15 * pin, 1));
            }
        }
        // Outside the arrow branch, so any projectile counts. Duration is 30 + 15 per level before
        // the FROSTGUARD adjustment.
        int frost = level(bow, Definition.FROSTSHOT);
        if (frost > 0) {
            victim.method_6092(new class_1293(class_1294.field_5909, frostguardSlowTicks(victim, 30 + 15 * frost), 0));
        }
    }

    public static boolean tryRicochet(class_1665 projectile, class_1309 originalTarget) {
        if (projectile.field_6002.field_9236 || RICOCHET_USED.contains(projectile) || !(projectile.method_24921() instanceof class_3222 shooter)) {
            return false;
        }
        class_1799 bow = shooter.method_6047();
        int level = level(bow, Definition.RICOCHET);
        // Chance is 0.22 per level, capped at 0.65. Level 3 would be 0.66, so it is already
        // capped.
        if (level <= 0 || shooter.method_6051().nextFloat() >= Math.min(.65, .22 * level)) {
            return false;
        }
        class_1309 best = null;
        double bestDistance = Double.MAX_VALUE;
        // Candidates are alive, PvP-permitted entities within 8 of the original target's box,
        // excluding the shooter and the original target. The nearest one to the projectile wins.
        for (class_1309 entity : projectile.field_6002.method_8390(class_1309.class, originalTarget.method_5829().method_1014(8), candidate -> candidate != originalTarget && candidate != shooter && candidate.method_5805() && pvpAllowed(shooter, candidate))) {
            double distance = projectile.method_5858(entity);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entity;
            }
        }
        if (best == null) {
            return false;
        }
        class_243 dir = best.method_5829().method_1005().method_1020(projectile.method_19538()).method_1029();
        double speed = projectile.method_18798().method_1033();
        // Aims at the center of the chosen entity's box, keeping the current speed but never below
        // 0.8, with no added inaccuracy.
        projectile.method_7485(dir.field_1352, dir.field_1351, dir.field_1350, (float) Math.max(.8, speed), 0);
        projectile.field_6007 = true;
        RICOCHET_USED.add(projectile);
        return true;
    }

    public static void salvageArrow(class_1665 projectile) {
        // Only the exact class_1667 type qualifies, so subclasses are excluded, along with the
        // other listed conditions and a server-player owner.
        if (projectile.getClass() != class_1667.class || ((class_1667) projectile).method_7460() != -1 || projectile.method_7447() > 0 || !(projectile.method_24921() instanceof class_3222 shooter)) {
            return;
        }
        class_1799 bow = shooter.method_6047();
        int level = level(bow, Definition.SALVAGE);
        // Aborts when the bow carries class_1893.field_9125, when method_7337 is true, or when the
        // roll fails. Chance is 0.08 per level, capped at 0.35.
        if (level <= 0 || class_1890.method_8225(class_1893.field_9125, bow) > 0 || shooter.method_7337() || shooter.method_6051().nextFloat() >= Math.min(.35, .08 * level)) {
            return;
        }
        projectile.field_7572 = class_1665.class_1666.field_7593;
    }

    /**
     * Called for each player every tick. Each modifier is removed and re-added from the current
     * equipment, so taking off an item drops its bonus by the next tick.
     */
    static void updateEquipment(class_3222 player) {
        class_1324 health = player.method_5996(class_5134.field_23716);
        if (health != null) {
            int vitality = armorLevel(player, Definition.VITALITY);
            class_1322 old = health.method_6199(VITALITY);
            // Half a point per level, capped at 4. Eight levels reach the cap, and zero adds
            // nothing.
            double amount = Math.min(4, .5 * vitality);
            if (old != null) {
                health.method_6200(VITALITY);
            }
            if (amount > 0) {
                health.method_26835(new class_1322(VITALITY, "Enchantments Reforged Vitality", amount, class_1322.class_1323.field_6328));
            }
        }
        int glider = level(player.method_6118(class_1304.field_6174), Definition.GLIDER);
        class_243 velocity = player.method_18798();
        if (glider > 0 && player.method_6128() && velocity.field_1351 < 0) {
            // Lift is 0.006 per level, capped at 0.018, and never makes the vertical speed
            // positive. Example: -0.1 at level 2 becomes -0.088.
            player.method_18800(velocity.field_1352, Math.min(0, velocity.field_1351 + Math.min(.018, .006 * glider)), velocity.field_1350);
            // The client moves its own player, so the change is sent to it.
            player.field_6037 = true;
        }
        class_1799 shield = player.method_6079();
        int guarding = level(shield, Definition.GUARDING);
        class_1324 armor = player.method_5996(class_5134.field_23724);
        if (armor != null) {
            class_1322 old = armor.method_6199(GUARDING_BLOCK);
            if (old != null) {
                armor.method_6200(GUARDING_BLOCK);
            }

            // The armor bonus, 0.05 per level, exists only while method_6039 is true, because it
            // is removed first every tick.
            if (guarding > 0 && player.method_6039()) {
                armor.method_26835(new class_1322(GUARDING_BLOCK, "Enchantments Reforged Guarding", .05 * guarding, class_1322.class_1323.field_6328));
            }
        }
    }

    private static void reaper(class_3222 player) {
        int reaper = level(player.method_6047(), Definition.REAPER);
        // Chance is 0.12 per level, capped at 0.35. One point of damage is repaired if the stack
        // is damageable and worn. The 200 cooldown starts even when nothing was repaired.
        if (reaper > 0 && player.field_6012 >= Vampirism.REAPER.getOrDefault(player, 0) && player.method_6051().nextFloat() < Math.min(.35, .12 * reaper)) {
            class_1799 stack = player.method_6047();
            if (stack.method_7963() && stack.method_7919() > 0) {
                stack.method_7974(stack.method_7919() - 1);
            }
            Vampirism.REAPER.put(player, player.field_6012 + 200);
        }
    }

    private static final class Vampirism {
        /**
         * Each map holds the counter value from which a player may next trigger vampirism or
         * reaper.
         */
        static final Map<class_3222, Integer> NEXT = new WeakHashMap<>();
        static final Map<class_3222, Integer> REAPER = new WeakHashMap<>();
    }

    private static void moltenSkin(class_1657 wearer, class_3222 attacker) {
        int molten = armorLevel(wearer, Definition.MOLTEN_SKIN);
        if (molten > 0) {
            // Passes 2 + the highest armor level to method_5639 on the attacker.
            attacker.method_5639(2 + molten);
        }
    }

    /**
     * Takes the highest level across the four listed slots instead of a sum. Example: 2 on one
     * piece and 3 on another give 3.
     */
    private static int armorLevel(class_1309 player, Definition def) {
        int out = 0;
        for (class_1304 slot : new class_1304[]{
                class_1304.field_6169,
                class_1304.field_6174,
                class_1304.field_6172,
                class_1304.field_6166
        }) {
            out = Math.max(out, level(player.method_6118(slot), def));
        }
        return out;
    }

    private static int frostguardSlowTicks(class_1309 wearer, int baseTicks) {
        return Rules.frostguardFallbackSlowTicks(baseTicks, armorLevel(wearer, Definition.FROSTGUARD), 1.0);
    }

    public static int level(class_1799 stack, Definition definition) {
        // Looks the enchantment up by its id under the enchantmentsreforged namespace in
        // field_11160, and lets method_8225 read its level from the stack.
        return class_1890.method_8225(class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged", definition.id())), stack);
    }

    private static TemporaryState state(class_1657 player) {
        // Creates the state lazily the first time a player needs it.
        return STATE.computeIfAbsent(player, ignored -> new TemporaryState());
    }

    static boolean cooldown(class_3222 player, String key, int ticks) {
        // Delegates to TemporaryState.take with the player's current counter, keyed by the given
        // key and duration.
        return STATE.computeIfAbsent(player, ignored -> new TemporaryState()).take(key, player.field_6012, ticks);
    }

    public static int adjustEndurance(class_1799 stack, int nextDamage, class_3222 player) {
        return Endurance.adjusted(stack, nextDamage, player);
    }

    private static boolean pvpAllowed(class_3222 attacker, class_1309 victim) {
        // Non-player victims are always allowed. Player victims only when the server's method_3852
        // returns true.
        return !(victim instanceof class_1657) || attacker.method_5682().method_3852();
    }
}

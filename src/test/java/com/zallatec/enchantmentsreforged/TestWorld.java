package com.zallatec.enchantmentsreforged;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/** A server with one level, over the mod as the launcher loaded it; players and mobs are added to the level. */
public final class TestWorld {
    public final MinecraftServer server = TestMod.load().newServer();
    public final ServerLevel level = server.createLevel();

    public ServerPlayer player() {
        var player = new ServerPlayer(level);
        level.addFreshEntity(player);
        return player;
    }

    public Mob mob(float health) {
        var mob = new Mob(level);
        mob.setMaxHealth(health);
        mob.setHealth(health);
        level.addFreshEntity(mob);
        return mob;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    /** A direct melee hit as the game deals it; returns the health the target lost. */
    public static float hit(Player attacker, LivingEntity target, float amount) {
        float before = target.getHealth();
        target.hurt(new DamageSource(DamageTypes.PLAYER_ATTACK, attacker), amount);
        return before - target.getHealth();
    }

    /** A random source whose every roll is this value, to make a chance's outcome known. */
    public static RandomSource rolling(float value) {
        return new RandomSource() {
            @Override public float nextFloat() { return value; }
            @Override public int nextInt(int bound) { return (int) (value * bound); }
        };
    }
}

// Stand-in for the Paper API (see README).
package org.bukkit.entity;

public final class Projectile implements Entity {
    private final Entity shooter;

    public Projectile(Entity shooter) {
        this.shooter = shooter;
    }

    public Entity getShooter() {
        return shooter;
    }
}

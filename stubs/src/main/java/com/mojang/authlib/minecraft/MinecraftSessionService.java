// Stand-in for authlib's session service: no sign-in service is reached here, so it finds no profile properties.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;

public interface MinecraftSessionService {
    default GameProfile fillProfileProperties(GameProfile profile, boolean requireSecure) {
        return profile;
    }
}

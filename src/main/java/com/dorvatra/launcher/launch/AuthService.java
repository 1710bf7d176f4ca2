/*
 * Builds offline sessions with access token "0": a null or blank name becomes Player, and the
 * trimmed name, prefixed with OfflinePlayer:, yields a name-based UUID that is the same for the
 * same name.
 */
package com.dorvatra.launcher.launch;

import java.util.UUID;

/**
 * 简化的身份服务，支持离线模式（由用户名生成的稳定 UUID）。
 */
public class AuthService {

    public record Session(String username, String uuid, String accessToken) {}

    /** 离线模式：根据用户名生成稳定的离线 UUID。 */
    public Session offline(String username) {
        if (username == null || username.isBlank()) username = "Player";
        username = username.trim();
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes());
        return new Session(username, uuid.toString(), "0");
    }
}

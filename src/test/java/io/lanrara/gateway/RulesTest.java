/*
 * Checks two rules without starting Spring: when an ApiKeyDTO counts as active, and which paths
 * the authentication filter config lets through without a key.
 */
package io.lanrara.gateway;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lanrara.gateway.configuration.filter.GatewayAuthenticationGatewayFilterFactory.Config;
import io.lanrara.gateway.data.ApiKeyDTO;
import java.time.LocalDateTime;
import java.util.List;
import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void apiKeyIsActiveOnlyInsideItsWindow() {
        LocalDateTime now = LocalDateTime.now();
        // With no flag and no window set, nothing restricts the key.
        assertTrue(new ApiKeyDTO().isActive());
        assertTrue(ApiKeyDTO.builder().active(true).availableAt(now.minusDays(1)).availableUntil(now.plusDays(1)).build().isActive());
        // Windows sit a whole day either side of now, so the result does not depend on exact
        // timing during the run.
        assertFalse(ApiKeyDTO.builder().availableAt(now.plusDays(1)).build().isActive());
        assertFalse(ApiKeyDTO.builder().availableUntil(now.minusDays(1)).build().isActive());
    }

    @Test
    void skipAuthorizeMatchesAntPatterns() {
        // With no patterns configured, no path is skipped.
        assertFalse(new Config().skipAuthorize("/public/info"));
        Config config = new Config(List.of("/health", "/public/**"));
        assertTrue(config.skipAuthorize("/public/a/b"));
        assertFalse(config.skipAuthorize("/orders"));
    }
}

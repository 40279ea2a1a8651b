/*
 * Sets up WebFlux security to permit every exchange at this layer, with HTTP Basic enabled and
 * CSRF protection off; per-request API-key checks happen in the gateway filter.
 */
package io.lanrara.gateway.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.web.server.SecurityWebFilterChain;

@Configuration
@EnableWebFluxSecurity
public class SecurityConfig {

    @Bean
    public SecurityWebFilterChain springSecurityFilterChain(ServerHttpSecurity http) {
        http.authorizeExchange(exchanges -> exchanges
                        .anyExchange().permitAll()
                )
                .httpBasic();

        // With CSRF left on, Spring Security would reject state-changing requests that carry no
        // CSRF token before they reach any route.
        http.csrf().disable();

        return http.build();
    }
}

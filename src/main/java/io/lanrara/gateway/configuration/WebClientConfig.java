/*
 * Exposes one default WebClient bean, with no base URL, headers or filters, for injection wherever
 * outbound HTTP calls are made.
 */
package io.lanrara.gateway.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
public class WebClientConfig {

    @Bean
    WebClient client() {
        return WebClient.builder().build();
    }
}

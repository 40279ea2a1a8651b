/*
 * Starts the Spring Boot gateway, with auto-configuration and component scanning rooted at this
 * package.
 */
package io.lanrara.gateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class GatewayApplication {

    public static void main(String[] args) {
        SpringApplication.run(GatewayApplication.class, args);
    }
}

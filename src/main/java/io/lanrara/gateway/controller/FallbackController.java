/*
 * Answers GET /fallback/fallback with the plain text fallback; the class-level and method-level
 * mappings join into that doubled path.
 */
package io.lanrara.gateway.controller;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/fallback")
public class FallbackController {

    @GetMapping("/fallback")
    public String getFallback() {
        return "fallback";
    }
}

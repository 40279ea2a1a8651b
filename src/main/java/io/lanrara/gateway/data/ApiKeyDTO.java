/*
 * Holds an API key's record as cached in Redis: its tenant and site aliases, an active flag and an
 * availability window, with isActive combining flag and window. Lombok generates accessors,
 * builder and constructors, and the type is Serializable.
 */
package io.lanrara.gateway.data;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.BooleanUtils;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class ApiKeyDTO implements Serializable {

    private String apiKey;

    private String name;

    private String description;

    private Boolean active;

    private LocalDateTime availableAt;

    private LocalDateTime availableUntil;

    private String tenantAlias;

    private String siteAlias;

    public boolean isActive() {
        // A null active flag counts as true, so only an explicit false disables the key, and the
        // window must still hold.
        return BooleanUtils.toBooleanDefaultIfNull(active, true) && isAvailable();
    }

    public boolean isAvailable() {
        final LocalDateTime now = LocalDateTime.now();

        // The start bound is exclusive and the end bound inclusive, and a null bound is open; with
        // availableAt 10:00 and availableUntil 12:00, exactly 10:00 is rejected while 12:00 is
        // accepted.
        boolean available = availableAt != null ? now.isAfter(availableAt) : true;

        if (available) {
            available = availableUntil != null ? now.isEqual(availableUntil) || now.isBefore(availableUntil) : available;
        }

        return available;
    }
}

/* Stand-in for the host's API (Gravitee Access Management), written from what src/ calls; the host brings the real one. */
package io.gravitee.am.common.plugin;

public record ValidationResult(boolean succeeded, String message) {

    public static ValidationResult valid() {
        return new ValidationResult(true, null);
    }

    public static ValidationResult invalid(String message) {
        return new ValidationResult(false, message);
    }
}

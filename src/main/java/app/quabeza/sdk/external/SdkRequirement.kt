package app.quabeza.sdk.external

/**
 * Returned by unmetRequirements for each precondition the SDK still lacks.
 */
enum class SdkRequirement {
    ACCESSIBILITY,
}

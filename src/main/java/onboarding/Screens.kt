/*
 * Describes the five onboarding screens: their order and, for each, a title, button texts and one
 * of five content kinds. ScreenDefinitions maps each ScreenType to its definition.
 * ControllerFactory builds an AccessibilityController over the facade's settings, through which
 * the onboarding records its outcome.
 */
package onboarding

import accessibility.AccessibilityController
import android.content.Context
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.quabeza.sdk.R
import app.quabeza.sdk.external.CouponsSdkFacade

/**
 * index gives each screen's position, 0 to 4, matching declaration order.
 */
enum class ScreenType(val index: Int) {
    GET_STARTED_1(0),
    GET_STARTED_2(1),
    ACCESSIBILITY_PERMISSION_EXPLAINER(2),
    ACCESSIBILITY_PERMISSION_STEP_1(3),
    ACCESSIBILITY_PERMISSION_STEP_2(4),
}

/**
 * Sealed, so a when over the content covers the five kinds without an else branch.
 */
sealed interface ScreenContent

data class ImageContent(@DrawableRes val imageRes: Int) : ScreenContent

data class ImageTextContent(@DrawableRes val imageRes: Int, @StringRes val textRes: Int) : ScreenContent

data class TextActionContent(@StringRes val descriptionRes: Int) : ScreenContent

data class AppInfoContent(@StringRes val descriptionRes: Int) : ScreenContent

data class UseAppContent(
    @StringRes val descriptionRes: Int,
    @StringRes val useAppRes: Int,
    @StringRes val shortcutRes: Int,
) : ScreenContent

/**
 * A null title or secondary button means that element is absent; the secondary button's color and
 * background fall back to the SDK defaults.
 */
data class ScreenDefinition(
    @StringRes val titleRes: Int?,
    @StringRes val primaryButtonRes: Int,
    @StringRes val secondaryButtonRes: Int?,
    val content: ScreenContent,
    @ColorRes val secondaryButtonColor: Int? = R.color.quabeza_secondary_text,
    @DrawableRes val secondaryButtonBackground: Int = R.drawable.quabeza_secondary_button,
)

object ScreenDefinitions {
    /**
     * Only GET_STARTED_2 has no secondary button; all three accessibility screens offer not now as
     * theirs.
     */
    val definitions = mapOf(
        ScreenType.GET_STARTED_1 to ScreenDefinition(
            R.string.get_started_1_title, R.string.get_started, R.string.skip,
            ImageContent(R.drawable.quabeza_onboarding_1),
        ),
        ScreenType.GET_STARTED_2 to ScreenDefinition(
            R.string.get_started_2_title, R.string.next, null,
            ImageTextContent(R.drawable.quabeza_onboarding_2, R.string.get_started_2_text),
        ),
        ScreenType.ACCESSIBILITY_PERMISSION_EXPLAINER to ScreenDefinition(
            R.string.explainer_title, R.string.agree, R.string.not_now,
            TextActionContent(R.string.explainer_text),
        ),
        ScreenType.ACCESSIBILITY_PERMISSION_STEP_1 to ScreenDefinition(
            R.string.step_1_title, R.string.next, R.string.not_now,
            AppInfoContent(R.string.step_1_text),
        ),
        ScreenType.ACCESSIBILITY_PERMISSION_STEP_2 to ScreenDefinition(
            R.string.step_2_title, R.string.open_settings, R.string.not_now,
            UseAppContent(R.string.step_2_text, R.string.use_app, R.string.app_shortcut),
        ),
    )
}

/** The string resource as text for [context]. */
fun @receiver:StringRes Int.resolveText(context: Context): CharSequence = context.getText(this)

object ControllerFactory {
    // A function rather than an instance, so each call builds a controller over the facade's
    // settings at that moment.
    val accessibilityControllerInitializer: () -> AccessibilityController = {
        AccessibilityController(CouponsSdkFacade.sdkConfig)
    }
}

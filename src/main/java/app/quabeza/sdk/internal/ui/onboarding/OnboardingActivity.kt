/*
 * Runs a step-by-step onboarding flow in an activity, showing one screen at a time inside a
 * content container and moving through ScreenType entries by their index. Each screen is looked up
 * in ScreenDefinitions and built from a shared template (logo, title, two buttons) plus a content
 * layout picked by the definition's content type. Button clicks go through companion helpers that
 * call back into showNextScreen. showNextScreen also skips the accessibility screens when that
 * requirement is already met. currentScreen is the one piece of state every step reads and writes.
 * Stepping past the last index finishes the activity and marks onboarding completed.
 */
package app.quabeza.sdk.internal.ui.onboarding

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type
import app.quabeza.sdk.R
import app.quabeza.sdk.external.CouponsSdkFacade
import app.quabeza.sdk.external.SdkRequirement
import accessibility.AccessibilityController
import onboarding.AppInfoContent
import onboarding.ImageContent
import onboarding.ImageTextContent
import onboarding.ScreenDefinition
import onboarding.ScreenDefinitions
import onboarding.ScreenType
import onboarding.TextActionContent
import onboarding.UseAppContent
import onboarding.ControllerFactory
import onboarding.resolveText

internal class OnboardingActivity : AppCompatActivity() {

    /**
     * Created lazily by the factory's initializer. It records whether onboarding is completed and
     * whether the explainer was confirmed.
     */
    private val accessibilityController: AccessibilityController by lazy(
        ControllerFactory.accessibilityControllerInitializer,
    )

    /**
     * Null means no screen is shown yet. showNextScreen adds one to the current index, so null
     * leads to the entry with index 0.
     */
    private var currentScreen: ScreenType? = null
    private var contentLayout: ViewGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        enableEdgeToEdge()

        val rootView = findViewById<View>(R.id.main)
        contentLayout = rootView.findViewById(R.id.content_layout)

        ViewCompat.setOnApplyWindowInsetsListener(rootView, ::applySystemBarsPadding)

        // Opening with this action clears the completed flag and pretends GET_STARTED_2 is
        // showing, so the flow resumes at the entry whose index follows it.
        if (intent.action == "action_to_accessibility") {
            accessibilityController.setOnboardingCompleted(false)
            currentScreen = ScreenType.GET_STARTED_2
        }

        // This must run after contentLayout is assigned; otherwise the safe calls in
        // showNextScreen would add nothing to the screen.
        showNextScreen()
    }

    override fun onResume() {
        super.onResume()

        // On every return to the foreground, if an accessibility screen is showing and
        // ACCESSIBILITY is no longer unmet, the flow jumps as if STEP_2 were current. The next
        // screen shown is then the one after STEP_2.
        val unmetRequirements = CouponsSdkFacade.unmetRequirements()
        val shouldAutoAdvanceFromAccessibility =
            currentScreen in listOf(
                ScreenType.ACCESSIBILITY_PERMISSION_EXPLAINER,
                ScreenType.ACCESSIBILITY_PERMISSION_STEP_1,
                ScreenType.ACCESSIBILITY_PERMISSION_STEP_2,
            ) &&
                SdkRequirement.ACCESSIBILITY !in unmetRequirements
        if (shouldAutoAdvanceFromAccessibility) {
            currentScreen = ScreenType.ACCESSIBILITY_PERMISSION_STEP_2
            showNextScreen()
        }
    }

    private fun showNextScreen() {
        // For example, a current index of 2 gives 3, and null gives 0. If no entry has the
        // computed index, find returns null and the flow ends below.
        val nextIndex = (currentScreen?.index ?: -1) + 1
        val nextScreen =
            ScreenType.entries.find { it.index == nextIndex }
        val unmetRequirements = CouponsSdkFacade.unmetRequirements()
        val shouldAutoAdvanceFromAccessibility =
            nextScreen in listOf(
                ScreenType.ACCESSIBILITY_PERMISSION_EXPLAINER,
                ScreenType.ACCESSIBILITY_PERMISSION_STEP_1,
                ScreenType.ACCESSIBILITY_PERMISSION_STEP_2,
            ) &&
                SdkRequirement.ACCESSIBILITY !in unmetRequirements
        // The recursive call starts over from STEP_2's index plus one. The early return keeps the
        // skipped accessibility screen from ever being added.
        if (shouldAutoAdvanceFromAccessibility) {
            currentScreen = ScreenType.ACCESSIBILITY_PERMISSION_STEP_2
            showNextScreen()
            return
        }

        if (nextScreen != null) {
            val screenView = buildScreenView(nextScreen)
            // Only one screen view lives in the container at a time; the previous one is removed
            // before the new one is added.
            contentLayout?.removeAllViews()
            contentLayout?.addView(screenView)
            currentScreen = nextScreen
        } else {
            // Reaching past the last index is the only path here that closes the activity with
            // onboarding marked completed.
            finish()
            accessibilityController.setOnboardingCompleted(true)
        }
    }

    private fun buildScreenView(screenType: ScreenType): View {
        val root = View.inflate(this, R.layout.onboarding, null)
        // A screen type with no definition gets the bare template, with no text or click listeners
        // bound.
        val screenDefinition = ScreenDefinitions.definitions[screenType] ?: return root

        val logoImageView: ImageView? = root.findViewById(R.id.logo_imageView)
        val titleTextView: TextView = root.findViewById(R.id.title_textView)
        val templateLayout: ViewGroup = root.findViewById(R.id.template_layout)
        val primaryButton: Button = root.findViewById(R.id.primary_button)
        val secondaryButton: Button = root.findViewById(R.id.secondary_button)

        // The logo is always the icon of the host app's own package.
        val applicationIcon = packageManager.getApplicationIcon(packageName)
        logoImageView?.setImageDrawable(applicationIcon)
        primaryButton.setText(screenDefinition.primaryButtonRes)
        primaryButton.setOnClickListener {
            onPrimaryClick(this, screenType, it)
        }
        // The secondary button is shown and wired only when the definition gives it a label.
        // Otherwise it is GONE and takes no space.
        screenDefinition.secondaryButtonRes?.let {
            secondaryButton.text = it.resolveText(this)
            screenDefinition.secondaryButtonColor?.let { color ->
                secondaryButton.setTextColor(ContextCompat.getColor(this, color))
            }
            secondaryButton.visibility = View.VISIBLE
            secondaryButton.setOnClickListener {
                onSecondaryClick(this, screenType, it)
            }
            secondaryButton.setBackgroundResource(screenDefinition.secondaryButtonBackground)
        } ?: run {
            secondaryButton.visibility = View.GONE
        }
        screenDefinition.titleRes?.let {
            titleTextView.text = it.resolveText(this)
        }

        // The when is used as an expression, so it must cover every content kind. A new kind needs
        // a layout here and a matching branch in bindScreenContent.
        val contentId =
            when (screenDefinition.content) {
                is ImageContent -> R.layout.onboarding_content_image
                is ImageTextContent -> R.layout.onboarding_content_image_text
                is TextActionContent -> R.layout.onboarding_content_text_action
                is AppInfoContent -> R.layout.onboarding_access_1
                is UseAppContent -> R.layout.onboarding_access_2
            }

        // The content is inflated without a parent and only attached to templateLayout after it is
        // bound.
        val contentRoot = View.inflate(this, contentId, null)
        bindScreenContent(contentRoot, screenDefinition)

        templateLayout.addView(contentRoot)

        return root
    }

    /**
     * Looks up views by id inside the content layout chosen for the same content type. Each id
     * must exist in that layout, or the call on the missing view throws.
     */
    private fun bindScreenContent(
        root: View,
        screenDefinition: ScreenDefinition,
    ) {
        when (val content = screenDefinition.content) {
            is ImageContent -> {
                val image = root.findViewById<ImageView>(R.id.onboarding_imageView)
                image.setImageDrawable(ContextCompat.getDrawable(this, content.imageRes))
            }

            is ImageTextContent -> {
                val image = root.findViewById<ImageView>(R.id.onboarding_imageView)
                val textView = root.findViewById<TextView>(R.id.description_textView)

                image.setImageDrawable(ContextCompat.getDrawable(this, content.imageRes))
                textView.text = content.textRes.resolveText(this)
            }

            is TextActionContent -> {
                val textView = root.findViewById<TextView>(R.id.description_textView)
                val action = root.findViewById<TextView>(R.id.action_textView)

                action.setOnClickListener {
                    toggleDescription(action, this, textView, it)
                }
                // The description is set straight from a resource id, while the other branches
                // pass through resolveText.
                textView.setText(content.descriptionRes)
            }

            is AppInfoContent -> {
                val textView = root.findViewById<TextView>(R.id.description_textView)
                val appIcon = root.findViewById<ImageView>(R.id.logo_imageView)
                val appName = root.findViewById<TextView>(R.id.appName_textView)

                textView.text = content.descriptionRes.resolveText(this)
                appIcon.setImageDrawable(packageManager.getApplicationIcon(packageName))
                // The app name is the label resource from the host application's manifest info.
                appName.setText(applicationInfo.labelRes)
            }

            is UseAppContent -> {
                val textView = root.findViewById<TextView>(R.id.description_textView)
                val appName = root.findViewById<TextView>(R.id.appName_textView)
                val useApp = root.findViewById<TextView>(R.id.useApp_textView)
                val appShortcut = root.findViewById<TextView>(R.id.appShortcut_textView)

                textView.text = content.descriptionRes.resolveText(this)
                useApp.text = content.useAppRes.resolveText(this)
                appShortcut.text = content.shortcutRes.resolveText(this)
                appName.setText(applicationInfo.labelRes)
            }
        }
    }

    private companion object {
        fun applySystemBarsPadding(
            v: View,
            insets: WindowInsetsCompat,
        ): WindowInsetsCompat {
            // The insets are returned unconsumed, so child views still receive them.
            val bars = insets.getInsets(Type.systemBars())
            // Apply padding so the root is not covered by system bars
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            return insets
        }

        private fun toggleDescription(
            moreInfo: TextView,
            context: OnboardingActivity,
            description: TextView,
            view: View,
        ) {
            // The expanded or collapsed state is read from the label's current text; no separate
            // flag is kept. For example, a label equal to more_information means collapsed: it
            // switches to less and allows unlimited lines. Any other label collapses the
            // description back to 7 lines.
            val isCollapsed = moreInfo.text == context.getString(R.string.more_information)

            if (isCollapsed) {
                moreInfo.text = context.getString(R.string.less)
                description.maxLines = Int.MAX_VALUE
            } else {
                moreInfo.text = context.getString(R.string.more_information)
                description.maxLines = 7
            }
        }

        private fun onPrimaryClick(
            activity: OnboardingActivity,
            screenType: ScreenType,
            view: View,
        ) {
            // The last accessibility step sends the user to the accessibility settings
            if (activity.currentScreen?.index == ScreenType.ACCESSIBILITY_PERMISSION_STEP_2.index) {
                // The flow does not advance here; onResume moves it on once the requirement is
                // met.
                CouponsSdkFacade.goToToAccessibilitySettings(activity)
                return
            }
            // Confirmation is recorded before advancing, and only from the explainer screen.
            if (screenType == ScreenType.ACCESSIBILITY_PERMISSION_EXPLAINER) {
                activity.accessibilityController.onExplainerConfirmed()
            }

            activity.showNextScreen()
        }

        private fun onSecondaryClick(
            activity: OnboardingActivity,
            screenType: ScreenType,
            view: View,
        ) {
            // On any of the three accessibility screens, the secondary button ends onboarding and
            // marks it completed. On every other screen it advances like the primary button, but
            // without the settings or explainer handling.
            when (screenType) {
                in listOf(
                    ScreenType.ACCESSIBILITY_PERMISSION_EXPLAINER,
                    ScreenType.ACCESSIBILITY_PERMISSION_STEP_1,
                    ScreenType.ACCESSIBILITY_PERMISSION_STEP_2,
                ) -> {
                    activity.finish()
                    activity.accessibilityController.setOnboardingCompleted(true)
                }

                else -> {
                    activity.showNextScreen()
                }
            }
        }
    }
}

/*
 * Runs the first-run legal walkthrough: four steps (About, Terms, Privacy, Permissions) shown one
 * at a time, with a row of dots and lines at the top and a bottom row holding a consent checkbox
 * and a Continue or Accept button. One step index drives everything: which page is shown, how far
 * the progress row is lit, which consent flag the checkbox reads and writes, and whether the
 * button is enabled. Steps 1 to 3 each need their own box ticked before the user can move on. Only
 * the final Accept calls HomeScreenConfig.setLegalAccepted and then onFinished. The pages are
 * static text built from three small text helpers and scroll below a fixed heading.
 */
package com.app.yuwai

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Maps a page index to its page; an index outside 0..3 draws nothing. The AnimatedContentScope
 * receiver means it can only be called from inside an AnimatedContent body.
 */
@Composable
private fun AnimatedContentScope.pageContent(settledPage: Int) {
    when (settledPage) {
        0 -> AboutPage()
        1 -> TermsPage()
        2 -> PrivacyPage()
        3 -> PermissionsPage()
    }
}

/**
 * Shared palette for this file: cherryRed tints the checkmark, titleColor marks headings, bullets
 * and lit progress, lightBlue is for subtitles and greySilver for body text.
 */
private val cherryRed = Color(0xFFF87171)
private val titleColor = Color(0xFFF2E1FF)
private val lightBlue = Color(0xFFC7E5FF)
private val greySilver = Color(0xFFD1D5DB)
private val white = Color(0xFFFFFFFF)
/**
 * Screen background, also used as the button's text colour on its white fill.
 */
private val darkBg = Color(0xFF121318)

@Composable
fun LegalOnboardingScreen(onFinished: () -> Unit) {
    val context = LocalContext.current
    // Current step, 0..3; every when block below is written for exactly these four values.
    var step by remember { mutableIntStateOf(0) }
    // One consent flag per step. They are held with remember and never reset when the step
    // changes, so a box ticked earlier is still ticked after going back and forth.
    var termsAccepted by remember { mutableStateOf(false) }
    var privacyAccepted by remember { mutableStateOf(false) }
    var permissionsAccepted by remember { mutableStateOf(false) }

    // Built on every recomposition and provided below as the default font for every Text on this
    // screen that does not set its own family.
    val interFontFamily = FontFamily(Font(R.font.manrope_family))
    // Only the count and the indices of these titles are used, by the progress row and the
    // last-step check; the titles themselves are never drawn.
    val stepTitles = listOf("About", "Terms", "Privacy", "Permissions")
    // Equals 4 here. This count decides when Continue turns into Accept and that no line follows
    // the last dot. The page and consent when blocks are written for four steps, so a new title
    // also needs branches there.
    val totalSteps = stepTitles.size

    // Back moves one step back; on step 0 this handler is off, so the press goes to whatever else
    // handles back.
    BackHandler(enabled = step > 0) { step -= 1 }

    CompositionLocalProvider(
        LocalTextStyle provides LocalTextStyle.current.copy(fontFamily = interFontFamily)
    ) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(darkBg)
            .clickable(enabled = false) {},
        contentAlignment = Alignment.TopStart
    ) {
        // A fixed top (the progress row), a weighted middle (the page) and the bottom controls, so
        // only the middle changes height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(52.dp))

            // Step indicator
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                stepTitles.forEachIndexed { index, _ ->
                    val active = index <= step
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(if (active) titleColor else Color(0xFF4B5563))
                    )
                    // No line follows the last dot, so 4 dots get 3 lines.
                    if (index < totalSteps - 1) {
                        Box(
                            modifier = Modifier
                                .width(24.dp)
                                .height(1.dp)
                                .background(if (index < step) titleColor else Color(0xFF4B5563))
                        )
                    }
                }
            }

            // The page area below takes weight(1f), the height left after the progress row and
            // bottom controls, so a long page scrolls inside it instead of pushing the buttons off
            // screen.
            Spacer(modifier = Modifier.height(28.dp))

            // Animated step content
            AnimatedContent(
                targetState = step,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                transitionSpec = {
                    val forward = targetState > initialState
                    val animSpec = tween<Float>(400, easing = FastOutSlowInEasing)
                    val offsetSpec = tween<IntOffset>(400, easing = FastOutSlowInEasing)
                    (slideInHorizontally(offsetSpec) { if (forward) it / 3 else -it / 3 } + fadeIn(animSpec)) togetherWith
                        (slideOutHorizontally(offsetSpec) { if (forward) -it / 4 else it / 4 } + fadeOut(animSpec))
                },
                label = "step"
            ) { currentStep ->
                Column(modifier = Modifier.fillMaxWidth()) {
                    // The page swap uses the transitionSpec above, which compares the target with
                    // the initial step. Going forward, the new page enters from a third of the
                    // width to the right while the old one leaves a quarter of the width to the
                    // left; going back mirrors this, and everything fades over 400 ms. Example
                    // with a 900 px width: the new page enters from +300 and the old one exits to
                    // -225.
                    when (currentStep) {
                        0 -> AboutPage()
                        1 -> TermsPage()
                        2 -> PrivacyPage()
                        3 -> PermissionsPage()
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Bottom controls
            val navBarHeight = if (isGestureNavigation(context)) {
                // With gesture navigation no system bar inset is added, and the bottom padding
                // below uses a fixed 30 dp instead.
                0.dp
            } else {
                // Otherwise the nav bar's bottom inset is read in pixels and turned into dp with
                // the current density.
                val density = LocalDensity.current
                with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }
            }
            // Step 0 only gives information and always allows continuing; each later step needs
            // its own flag. The else branch disables the button for any value outside 0..3.
            val canContinue = when (step) {
                0 -> true
                1 -> termsAccepted
                2 -> privacyAccepted
                3 -> permissionsAccepted
                else -> false
            }
            // Bottom padding is 30 dp with gesture navigation, otherwise 8 dp plus the nav bar;
            // example: a 48 dp bar gives 56 dp. On step 0 the row centres its content; on later
            // steps it puts the checkbox on the left and the button on the right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = if (isGestureNavigation(context)) 30.dp else 8.dp + navBarHeight),
                horizontalArrangement = if (step == 0) Arrangement.Center else Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Steps 1 to 3 get a consent row. Its label, checked state and setter all switch
                // on the same step value, so each box reads and writes only its own flag.
                if (step in 1..3) {
                    AgreementRow(
                        text = when (step) {
                            1 -> "I accept Terms\n& Conditions"
                            2 -> "I accept the\nPrivacy Policy"
                            3 -> "I understand\nthe permissions"
                            else -> ""
                        },
                        checked = when (step) {
                            1 -> termsAccepted
                            2 -> privacyAccepted
                            else -> permissionsAccepted
                        },
                        onToggle = { isChecked ->
                            when (step) {
                                1 -> termsAccepted = isChecked
                                2 -> privacyAccepted = isChecked
                                3 -> permissionsAccepted = isChecked
                            }
                        }
                    )
                } else {
                    // Keeps two children in the row on step 0, where there is nothing to accept;
                    // at 1 dp it barely shifts the centred button.
                    Spacer(modifier = Modifier.size(1.dp))
                }

                // On step 0 the button fills 92% of the width as the only control; on later steps
                // it sizes to its label so the consent row fits beside it.
                val buttonMod = Modifier
                    .then(if (step == 0) Modifier.fillMaxWidth(0.92f) else Modifier)
                    .height(44.dp)
                // A 50 percent corner radius gives fully rounded ends at any button size.
                val buttonShape = RoundedCornerShape(50)
                // White fill with dark text; the disabled colours come from the Material defaults,
                // which is how a step looks until its box is ticked.
                val buttonColors = ButtonDefaults.outlinedButtonColors(
                    containerColor = white,
                    contentColor = darkBg
                )
                OutlinedButton(
                    onClick = {
                        if (step < totalSteps - 1) {
                            // Steps 0..2 advance here; the enabled flag has already checked
                            // canContinue before a click can land.
                            step += 1
                        } else {
                            // The acceptance is stored before onFinished runs, so whatever the
                            // callback leads to already sees it; this happens only on the last
                            // step's Accept.
                            HomeScreenConfig.setLegalAccepted(context, true)
                            onFinished()
                        }
                    },
                    modifier = buttonMod,
                    enabled = canContinue,
                    shape = buttonShape,
                    colors = buttonColors,
                    border = BorderStroke(0.dp, Color.Transparent)
                ) {
                    // The label follows the same condition as onClick: Continue while steps
                    // remain, Accept on the last one.
                    Text(
                        text = if (step < totalSteps - 1) "Continue" else "Accept",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
    }
}

// ── Agreement row ──

@Composable
private fun AgreementRow(
    text: String,
    checked: Boolean,
    onToggle: (Boolean) -> Unit
) {
    // The whole row, box and label together, toggles the flag by passing the negated current value
    // to onToggle; the state itself lives with the caller.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable { onToggle(!checked) }
            .padding(horizontal = 2.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 20 dp rounded square acts as the checkbox: solid white when checked, faint white when
        // not.
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(if (checked) white else white.copy(alpha = 0.3f)),
            contentAlignment = Alignment.Center
        ) {
            // The check has no content description, so the label text is what describes the row.
            if (checked) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = cherryRed
                )
            }
        }
        Spacer(modifier = Modifier.width(10.dp))
        // Each label holds an explicit line break and maxLines is 2, so it fits in two short lines
        // beside the button; anything longer is cut off.
        Text(
            text = text,
            color = white.copy(alpha = 0.5f),
            fontSize = 11.sp,
            lineHeight = 14.sp,
            maxLines = 2
        )
    }
}

// ── Shared helpers ──

@Composable
private fun BodyText(text: String, color: Color = greySilver.copy(alpha = 0.6f)) {
    // Default body style for all pages; a caller may pass another colour, as the closing note on
    // the Permissions page does.
    Text(text = text, color = color, fontSize = 12.sp, lineHeight = 17.sp)
}

@Composable
private fun BulletText(text: String) {
    // Top alignment keeps the bullet on the first line when the text wraps; the start padding
    // indents bullets slightly from body text.
    Row(modifier = Modifier.padding(start = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // A bullet glyph and two spaces, in the heading colour.
        Text(text = "\u2022  ", color = titleColor, fontSize = 12.sp, lineHeight = 17.sp)
        Text(text = text, color = greySilver.copy(alpha = 0.6f), fontSize = 12.sp, lineHeight = 17.sp)
    }
}

@Composable
private fun SubTitle(text: String) {
    // Section heading inside a page. The Terms page puts its body text right under it; the Privacy
    // and Permissions pages add a spacer first.
    Text(text = text, color = lightBlue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

// ── Step pages ──

@Composable
private fun AboutPage() {
    // About page: a fixed greeting and title image, then a scrolling body of headed paragraphs.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = "Welcome to", color = greySilver.copy(alpha = 0.6f), fontSize = 13.sp)
        Spacer(modifier = Modifier.height(5.5.dp))
        // Fit scaling inside a 40 dp height keeps the image's aspect ratio.
        Image(painter = painterResource(id = R.drawable.yuwai_title), contentDescription = "Yuwai", modifier = Modifier.height(40.dp), contentScale = ContentScale.Fit)
        Spacer(modifier = Modifier.height(28.dp))

        // verticalScroll works here because the page sits in the weighted area, which has a
        // bounded height. The scroll state is remembered inside the AnimatedContent slot, so it is
        // dropped when the step changes and a revisited page starts at the top.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // The paragraphs are plain strings; the only layout rule is 24 dp between sections and
            // 8 dp under each heading.
            BodyText("Yuwai is a privacy-first notification manager designed exclusively for Android. It runs quietly in the background, intercepting notifications from your social media and messaging apps in real time. Instead of letting sensitive message content appear openly on your screen, Yuwai gives you the power to decide what gets shown and what stays hidden.")
            Spacer(modifier = Modifier.height(24.dp))

            Text(text = "Why Was Yuwai Built?", color = titleColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            BodyText("Modern smartphones expose private conversations at a glance. A notification pops up, and anyone near your phone can read a personal message, see who sent it, or view sensitive information. Yuwai was created to solve this problem by putting you in control of your notification privacy \u2014 no cloud uploads, no accounts required for local use, and complete transparency about what data leaves your device.")
            Spacer(modifier = Modifier.height(24.dp))

            Text(text = "What Can You Do With Yuwai?", color = titleColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            BodyText("Hide notification content behind a PIN lock. Filter messages and sender names per app. Set a custom privacy mode for each of your messaging apps. Schedule Do Not Disturb windows. Protect your social DMs with a full-screen overlay. The app works with WhatsApp, Telegram, Messenger, Signal, Discord, and many more.")
            Spacer(modifier = Modifier.height(24.dp))

            Text(text = "How Does It Work?", color = titleColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            BodyText("Yuwai uses Android's Notification Listener Service to intercept notifications as they arrive. It evaluates each one against your privacy settings, then either passes it through unchanged, filters specific content, or blocks it entirely. An optional Accessibility Service detects when you open a supported app and triggers a PIN-protected overlay to secure your DMs. A Keep Alive service ensures Yuwai stays active in the background so your privacy is never compromised.")
            Spacer(modifier = Modifier.height(24.dp))

            Text(text = "Who Is Yuwai For?", color = titleColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            BodyText("Yuwai is for anyone who values their privacy. Whether you frequently use messaging apps in public, hand your phone to others, or simply want to keep your notifications discreet, Yuwai adapts to your needs. It is also available with a paid subscription for users who want an ad-free experience and additional features.")
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

@Composable
private fun TermsPage() {
    // Terms page, the text the step 1 checkbox accepts: a fixed title and intro line, then
    // numbered sections in a scrolling column.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // The 26 sp title style is shared by the Terms, Privacy and Permissions pages, each
        // followed by a 4 dp gap and a smaller grey line.
        Text(text = "Terms & Conditions", color = titleColor, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = "Please read these terms carefully before using Yuwai.", color = greySilver.copy(alpha = 0.6f), fontSize = 13.sp, lineHeight = 16.sp)
        Spacer(modifier = Modifier.height(20.dp))
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // Each section is a SubTitle, its BodyText and an 18 dp gap; the numbers are part of
            // the strings, so reordering sections means renumbering them by hand.
            SubTitle("1. Acceptance of Terms")
            BodyText("By downloading, installing, or using Yuwai, you agree to be bound by these Terms & Conditions. If you do not agree, do not install or use the application.")
            Spacer(modifier = Modifier.height(18.dp))
            SubTitle("2. Description of Service")
            BodyText("Yuwai is a notification privacy tool that intercepts notifications, applies user-defined filters, and provides an optional DM lock screen for supported apps. The app runs as a foreground service and requires certain Android permissions to function correctly.")
            Spacer(modifier = Modifier.height(18.dp))
            SubTitle("3. Permissions & Accessibility")
            BodyText("Yuwai requires Notification Listener permission to read and re-post notifications. It requires Accessibility Service permission to detect when supported apps are open. It requires Overlay permission to draw the DM lock screen. These permissions are used exclusively for the features described and are never used to collect data beyond what is explicitly stated in the Privacy Policy.")
            Spacer(modifier = Modifier.height(18.dp))
            SubTitle("4. User Responsibility")
            BodyText("You are solely responsible for safeguarding your PIN codes. Yuwai stores a device-local hash of your PIN and cannot recover or reset it. If you forget your PIN, the associated lock must be disabled and recreated. You are also responsible for maintaining the confidentiality of your Google account used for sign-in.")
            Spacer(modifier = Modifier.height(18.dp))
            SubTitle("5. Subscriptions & Payments")
            BodyText("Yuwai offers a monthly subscription at the price displayed in the app. All payments are processed by Google Play and are subject to Google's payment policies. Subscriptions auto-renew unless cancelled at least 24 hours before the end of the current period. Refunds are handled by Google Play per their refund policy. Yuwai does not store payment information.")
            Spacer(modifier = Modifier.height(18.dp))
            SubTitle("6. Data & Privacy")
            BodyText("Yuwai processes notification content entirely on your device. Notification data is stored in memory only and is never transmitted to any server. Your PINs are stored as local hashes. When you sign in with Google, your email, name, and profile photo are used for authentication via Firebase. Purchase tokens are stored in Firestore to verify subscription status. Full details are in the Privacy Policy.")
            Spacer(modifier = Modifier.height(18.dp))
            SubTitle("7. Changes to Terms")
            BodyText("The developer reserves the right to modify these terms at any time. You will be notified of material changes within the app. Continued use after changes constitutes acceptance of the updated terms.")
            Spacer(modifier = Modifier.height(18.dp))
            SubTitle("8. Contact")
            BodyText("For questions about these terms, contact the developer through the app's support channel listed on Google Play.")
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

@Composable
private fun PrivacyPage() {
    // Privacy page, the text the step 2 checkbox accepts: a title, a grey line under it, then
    // grouped bullet lists in a scrolling column.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Text(text = "Privacy Policy", color = titleColor, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = "Last updated: July 2026", color = greySilver.copy(alpha = 0.6f), fontSize = 12.sp)
        Spacer(modifier = Modifier.height(20.dp))
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // The groups below follow one pattern: a SubTitle, 8 dp, bullets separated by 10 dp,
            // and 22 dp before the next group.
            BodyText("Yuwai takes your privacy seriously. This policy explains what data is collected, how it is used, and what data never leaves your device. We believe in minimal data collection and complete transparency.")
            Spacer(modifier = Modifier.height(22.dp))
            SubTitle("Data That Stays on Your Device")
            Spacer(modifier = Modifier.height(8.dp))
            BulletText("Notification Content: Message text, sender names, app names, and timestamps from monitored apps are read and processed exclusively on your device. This data is stored temporarily in memory (up to 500 notifications) and is automatically cleared daily. It is never sent to any server, cloud, or third party.")
            Spacer(modifier = Modifier.height(10.dp))
            BulletText("PIN Codes: Your Lock Message PIN and DM PIN are hashed using a device-local function and stored in Android SharedPreferences. These hashes never leave your device.")
            Spacer(modifier = Modifier.height(10.dp))
            BulletText("App Preferences: Your privacy mode settings, DND schedule, selected apps list, and all other configuration are stored locally in SharedPreferences.")
            Spacer(modifier = Modifier.height(10.dp))
            BulletText("Installed Apps List: When you open the app selection sheet, Yuwai queries your installed apps to let you choose which ones to monitor. This list is used only within the app and is not sent anywhere.")
            Spacer(modifier = Modifier.height(22.dp))
            SubTitle("Data Collected via Cloud Services")
            Spacer(modifier = Modifier.height(8.dp))
            BulletText("Google Account Information: When you sign in with Google, Yuwai receives your name, email address, and profile photo URL. This information is used for Firebase Authentication and is stored in Firebase Auth. Your email is also saved in Firestore to associate your account with any subscription purchases.")
            Spacer(modifier = Modifier.height(10.dp))
            BulletText("Purchase Information: When you purchase a subscription, the purchase token, order ID, product ID, purchase timestamp, and auto-renewal status are stored in Firebase Firestore. This allows Yuwai to restore your subscription when you sign in on a different device.")
            Spacer(modifier = Modifier.height(10.dp))
            BulletText("Advertising Data: Yuwai uses Google AdMob to serve ads. AdMob may collect device identifiers, ad interactions, and usage data as described in Google's Privacy Policy. You can opt out of ad personalization through your device settings.")
            Spacer(modifier = Modifier.height(22.dp))
            SubTitle("Data NOT Collected")
            Spacer(modifier = Modifier.height(8.dp))
            BulletText("Notification content is NEVER uploaded to any server. It is processed locally and remains on your device.")
            Spacer(modifier = Modifier.height(10.dp))
            BulletText("Yuwai does NOT include any analytics SDK. No usage statistics, crash reports, or telemetry data are collected.")
            Spacer(modifier = Modifier.height(10.dp))
            BulletText("Yuwai does NOT track your location, contacts, call logs, SMS messages, browsing history, or any other personal data beyond what is explicitly described above.")
            Spacer(modifier = Modifier.height(10.dp))
            BulletText("Yuwai does NOT sell, rent, or share your personal data with any third party for marketing or any other purpose.")
            Spacer(modifier = Modifier.height(22.dp))
            SubTitle("Third-Party Services Used")
            Spacer(modifier = Modifier.height(8.dp))
            BulletText("Firebase Authentication (Google) \u2014 Used for secure Google Sign-In.")
            Spacer(modifier = Modifier.height(10.dp))
            BulletText("Firebase Firestore (Google) \u2014 Used to store user registration status and subscription purchase records.")
            Spacer(modifier = Modifier.height(10.dp))
            BulletText("Google Play Billing \u2014 Used to process subscription payments. Yuwai never sees your payment details.")
            Spacer(modifier = Modifier.height(10.dp))
            BulletText("Google AdMob \u2014 Used to display advertisements. Subject to Google's Privacy Policy.")
            Spacer(modifier = Modifier.height(22.dp))
            SubTitle("Data Retention & Deletion")
            Spacer(modifier = Modifier.height(8.dp))
            BulletText("Local data (notification content, PINs, preferences) persists until you clear the app's data or uninstall it. Notification content is also automatically cleared daily.")
            Spacer(modifier = Modifier.height(10.dp))
            BulletText("Cloud data (Firestore user document and subscription document) persists until you request deletion. You can delete your account and all cloud data at any time in Settings > Account > Delete Account.")
            Spacer(modifier = Modifier.height(10.dp))
            BulletText("Deleting your account does not cancel an active Google Play subscription - cancel it in Google Play settings. If you only used the app without signing in, no cloud data exists.")
            Spacer(modifier = Modifier.height(22.dp))
            SubTitle("Security")
            Spacer(modifier = Modifier.height(8.dp))
            BulletText("All communication with Firebase services is encrypted via HTTPS.")
            Spacer(modifier = Modifier.height(10.dp))
            BulletText("Firestore security rules restrict access so that only the authenticated user can read or write their own data.")
            Spacer(modifier = Modifier.height(10.dp))
            BulletText("PINs are stored as non-cryptographic hashes. For maximum security, use a device-wide screen lock in addition to Yuwai's PIN feature.")
            Spacer(modifier = Modifier.height(22.dp))
            SubTitle("Changes to This Policy")
            Spacer(modifier = Modifier.height(8.dp))
            BodyText("Any changes to this Privacy Policy will be communicated through the app. Continued use of Yuwai after changes constitutes acceptance of the updated policy.")
            Spacer(modifier = Modifier.height(22.dp))
            SubTitle("Contact")
            Spacer(modifier = Modifier.height(8.dp))
            BodyText("For privacy-related inquiries, contact the developer through the app's support channel listed on Google Play.")
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

@Composable
private fun PermissionsPage() {
    // Permissions page, the text the step 3 checkbox confirms; it only explains the permissions
    // and requests none itself.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Text(text = "Permissions & Granting", color = titleColor, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = "Yuwai requires certain permissions to function. Each is explained below.", color = greySilver.copy(alpha = 0.6f), fontSize = 13.sp, lineHeight = 16.sp)
        Spacer(modifier = Modifier.height(20.dp))

        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // Each permission is a SubTitle, 6 dp, one paragraph, then 22 dp before the next.
            SubTitle("Notification Listener Permission")
            Spacer(modifier = Modifier.height(6.dp))
            BodyText("This is the core permission that makes Yuwai work. It allows the app to read incoming notifications from your selected apps in real time. Yuwai uses this to evaluate each notification against your privacy settings and re-post it with filtered content (or block it entirely). Your messages are processed locally and never leave your device. Without this permission, Yuwai cannot intercept or filter any notifications.")
            Spacer(modifier = Modifier.height(22.dp))
            SubTitle("Overlay Permission (Display Over Other Apps)")
            Spacer(modifier = Modifier.height(6.dp))
            BodyText("Required for the DM Protection feature. This permission allows Yuwai to draw a full-screen PIN overlay on top of the app when it detects that you have opened your Direct Messages. The overlay completely covers the app so no one can read your messages without entering the correct PIN. This permission is only used when the app is active and the DM lock is enabled. Without it, the DM lock feature will not function.")
            Spacer(modifier = Modifier.height(22.dp))
            SubTitle("Accessibility Service")
            Spacer(modifier = Modifier.height(6.dp))
            BodyText("Required for the DM Protection feature. Yuwai uses an Accessibility Service to detect when you open Direct Messages in supported apps. A separate disclosure with detailed information and consent will be shown during setup before enabling this service.")
            Spacer(modifier = Modifier.height(22.dp))
            SubTitle("Battery Optimization Exemption")
            Spacer(modifier = Modifier.height(6.dp))
            BodyText("Android aggressively optimizes battery usage by restricting background apps. If Yuwai is restricted, it cannot intercept notifications in real time, and your notifications will appear un-filtered. Disabling battery optimization for Yuwai ensures the notification listener, keep-alive service, and accessibility service can run continuously without being paused by the system. This permission is standard for apps that provide real-time background services.")
            Spacer(modifier = Modifier.height(22.dp))
            SubTitle("Auto-Start Permission")
            Spacer(modifier = Modifier.height(6.dp))
            BodyText("On many Android devices (especially Xiaomi, OPPO, vivo, Huawei, OnePlus, and Samsung), apps are prevented from starting automatically after a reboot. Auto-start permission ensures Yuwai begins running as soon as your device turns on, so your notifications are protected from the moment you unlock your phone. Without this, you would need to manually open Yuwai after every reboot to re-enable notification filtering.")
            Spacer(modifier = Modifier.height(22.dp))
            SubTitle("Notification Permission (Android 13+)")
            Spacer(modifier = Modifier.height(6.dp))
            BodyText("On Android 13 and above, apps must request permission to post notifications. Yuwai needs this permission to display the filtered/replacement notifications it creates after processing your original notifications. Without this permission, Yuwai cannot show you the intercepted notifications.")
            Spacer(modifier = Modifier.height(22.dp))
            SubTitle("Important Note")
            Spacer(modifier = Modifier.height(6.dp))
            // The closing note passes a slightly stronger grey (70% instead of the default 60%) to
            // set it apart from the paragraphs above.
            BodyText("All permissions are optional in the sense that Yuwai will still launch without them. However, the associated features will not work. For example, DM Protection requires both the Overlay permission and the Accessibility Service. Notification filtering requires the Notification Listener permission. You can grant permissions at any time from the Settings screen within the app.", greySilver.copy(alpha = 0.7f))
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

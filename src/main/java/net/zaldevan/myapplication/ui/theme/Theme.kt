/*
 * Wraps Compose content in MaterialTheme with no custom colours, typography or shapes.
 */
package net.zaldevan.myapplication.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The app's Compose theme: Material 3 defaults. */
@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}

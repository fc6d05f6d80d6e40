/*
 * Static helpers that pass accessibility and tooltip text to a SupportMenuItem.
 */
package app.menu;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.internal.view.SupportMenuItem;

public final class MenuItemTextHelper {
   @NonNull
   public static MenuItem applyContentDescription(SupportMenuItem item, @Nullable CharSequence description) {
      // Returns the setter's result, so calls can be chained. A null description is accepted.
      return item.setContentDescription(description);
   }

   @NonNull
   public static MenuItem applyTooltipText(SupportMenuItem item, @Nullable CharSequence tooltipText) {
      // Works the same way as applyContentDescription, with tooltip text instead.
      return item.setTooltipText(tooltipText);
   }
}

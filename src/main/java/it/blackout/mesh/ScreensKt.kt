package it.blackout.mesh

import android.content.Context
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Dropdown menu of a message row; the block entry takes precedence over the hide entry.
@Composable
private fun messageRowMenu(m: Message, me: Boolean, menuDelegate: MutableState<Boolean>,
    confirmBlockDelegate: MutableState<Boolean>, ctx: Context, copyable: String, hide: () -> Unit,
    moderated: () -> Unit): Unit {
  DropdownMenu(expanded = `MessageRow$lambda$1`(menuDelegate), onDismissRequest = {
    `MessageRow$lambda$2`(menuDelegate, false)
  }, containerColor = Theme.card) {
    DropdownMenuItem(text = `ComposableSingletons$ScreensKt`.`lambda$-1071717516`, onClick = {
      `MessageRow$lambda$20$1$0$0`(ctx, copyable, menuDelegate)
    })
    // At most one of these two entries shows; an own message that cannot be blocked gets neither.
    when {
      // The click blocks nothing itself: it passes false with menuDelegate and true with
      // confirmBlockDelegate, so a confirmation follows.
      Blocks.canBlock(m, MeshEngine.deviceId) -> DropdownMenuItem(text = @Composable()  {
          `MessageRow$lambda$20$1$1`(m)
      }, onClick = {
        `MessageRow$lambda$2`(menuDelegate, false)
        `MessageRow$lambda$8`(confirmBlockDelegate, true)
      })
      !me -> DropdownMenuItem(text = `ComposableSingletons$ScreensKt`.`lambda$1510796536`, onClick = {
        `MessageRow$lambda$20$1$3$0`(hide, menuDelegate)
      })
    }
    // Independent of the choice above, so a public message from someone else shows this entry
    // beside either.
    if(!me && m.public) {
        DropdownMenuItem(text = `ComposableSingletons$ScreensKt`.`lambda$-870625978`, onClick = {
          `MessageRow$lambda$20$1$4$0`(ctx, m, moderated, menuDelegate)
        })
    }
  }
}

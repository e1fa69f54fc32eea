package it.blackout.mesh

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Indicazione di pressione: il contenuto si rimpicciolisce alla pressione, si scurisce con un velo,
 * si illumina al passaggio del puntatore e mostra un anello bianco quando ha il focus da tastiera.
 */
class Press(
  /** scala del contenuto mentre è premuto */
  val down: Float = 0.97f,
  /** forma usata per velo, alone e anello di focus */
  val shape: Shape = CircleShape,
  /** alpha del velo nero alla pressione (0 = disattivato) */
  val dim: Float = 0.18f,
  /** alpha dell'alone bianco al passaggio (0 = disattivato) */
  val lift: Float = 0.05f,
  /** tipo di vibrazione passato a Buzz.play alla pressione */
  val buzz: Int = Buzz.Key,
  /** true: ritorno con Motion.round, false: con Motion.rise */
  val bouncy: Boolean = false,
  /** alpha della luce bianca interna alla pressione (0 = disattivata) */
  val light: Float = 0f,
) : IndicationNodeFactory {

  override fun create(interactionSource: InteractionSource): DelegatableNode = Node(interactionSource, this)

  /**
   * Compose reuses the node while the factory stays equal, so every field that changes the drawing
   * is compared here.
   */
  override fun equals(other: Any?): Boolean =
    other is Press && other.down == down && other.shape == shape &&
      other.dim == dim && other.lift == lift && other.buzz == buzz && other.bouncy == bouncy &&
      other.light == light

  /**
   * Every field hashed here is also compared in equals, so equal instances hash alike.
   */
  override fun hashCode(): Int = (((down.hashCode() * 31 + shape.hashCode()) * 31 + buzz) * 31 + dim.hashCode())

  private class Node(
    val source: InteractionSource,
    val p: Press,
  ) : Modifier.Node(), DrawModifierNode {

    // The small visibility threshold lets the scale settle precisely. The whole press travel from
    // 1 to 0.97 is only 0.03.
    val squash = Animatable(1f, 0.0005f)
    val shade = Animatable(0f)
    val glow = Animatable(0f)
    var focused by mutableStateOf(false)

    override fun onAttach() {
      coroutineScope.launch {
        source.interactions.collect { interaction ->
          when (interaction) {
            is PressInteraction.Press -> {
              Buzz.play(p.buzz)
              // Each animation runs in its own coroutine so collection keeps going. A new
              // animateTo on the same Animatable cancels the running one.
              launch { squash.animateTo(p.down, Motion.sink(0.0005f)) }
              launch { shade.animateTo(1f, Motion.sink()) }
            }
            is PressInteraction.Release, is PressInteraction.Cancel -> {
              // rilascio: la scala torna a 1 e il velo svanisce
              launch { squash.animateTo(1f, if (p.bouncy) Motion.round(0.0005f) else Motion.rise(0.0005f)) }
              launch { shade.animateTo(0f, Motion.fade(160)) }
            }
            is HoverInteraction.Enter -> launch { glow.animateTo(1f, Motion.fade(120)) }
            is HoverInteraction.Exit -> launch { glow.animateTo(0f, Motion.fade(200)) }
            is FocusInteraction.Focus -> focused = true
            is FocusInteraction.Unfocus -> focused = false
          }
        }
      }
    }

    override fun ContentDrawScope.draw() {
      val s = squash.value
      // The overlays are drawn inside the scale, so they shrink with the content.
      scale(s, s, pivot = center) {
        this@draw.drawContent()
        val g = glow.value
        val sh = shade.value
        // The outline is built only when an overlay will be drawn.
        if (g > 0f || sh > 0f) {
          val outline = p.shape.createOutline(size, layoutDirection, this)
          // alone al passaggio del puntatore
          if (g > 0f && p.lift > 0f) drawOutline(outline, Color.White, alpha = p.lift * g)
          // velo scuro alla pressione
          if (sh > 0f && p.dim > 0f) drawOutline(outline, Color.Black, alpha = p.dim * sh)
          // luce bianca interna alla pressione
          if (sh > 0f && p.light > 0f) drawOutline(outline, Color.White, alpha = p.light * sh)
        }
        // anello di focus, disegnato 3dp fuori dalla forma solo con navigazione da tastiera
        if (focused && Here.keys) {
          val o = 3.dp.toPx()
          // A negative inset enlarges the drawing area by o on every side, so the outline built
          // below is o larger all round. At density 2, o is 6px and a 100×40 box gets a 112×52
          // ring.
          drawContext.transform.inset(-o, -o, -o, -o)
          try {
            val ro = p.shape.createOutline(size, layoutDirection, this)
            drawOutline(ro, Color.White, style = Stroke(2.dp.toPx()))
          } finally {
            // This restores the transform even if drawing throws, so later drawing is not offset.
            drawContext.transform.inset(o, o, o, o)
          }
        }
      }
    }
  }
}

package app.lilac.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds the kit's static composable lambdas so they are created once and shared.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$UiKitKt` {
  /**
   * The false flag marks these lambdas as untracked; each integer key identifies its lambda.
   */
  internal val lambda_1 =
    composableLambdaInstance(-585055502, false, UiKit1) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_2 =
    composableLambdaInstance(445985396, false, UiKit2) as Function3<RowScope, Composer, Int, Unit>

  /**
   * These take no RowScope receiver, so they suit plain composable slots rather than row content.
   */
  internal val lambda_3 =
    composableLambdaInstance(7378361, false, UiKit3) as Function2<Composer, Int, Unit>

  internal val lambda_4 =
    composableLambdaInstance(472534323, false, UiKit4) as Function2<Composer, Int, Unit>
}

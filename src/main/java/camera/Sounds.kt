/*
 * Holds the raw-resource id of the shutter sound.
 */
package camera

import br.com.melsanor.ldn_creative_auto.R

object Sounds {
    val shutter = R.raw.shutter
}

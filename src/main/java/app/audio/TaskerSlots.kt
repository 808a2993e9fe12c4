/*
 * Builds 100 Tasker slot labels: the default slot at index 0, then numbered slots 1 to 99.
 */
package app.audio

import android.content.Context
import com.dalviren.bassboosterpro.R

fun getSlotNames(context: Context): ArrayList<String> {
	val slotNames = ArrayList<String>()
	slotNames.add(context.getString(R.string.tasker_slot_name_for_default))
	for (i in 1..99) {
		slotNames.add(context.getString(R.string.tasker_slot_name, i))
	}
	return slotNames
}

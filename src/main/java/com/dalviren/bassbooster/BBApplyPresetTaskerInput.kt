package com.dalviren.bassbooster

/**
 * What the host keeps for "apply a preset to a slot": the preset and the slot (index in
 * getSlotNames; 0 is the default slot). The empty constructor is needed to rebuild it.
 */
class BBApplyPresetTaskerInput(
    var presetId: Long = -1,
    var slot: Int = 0
)

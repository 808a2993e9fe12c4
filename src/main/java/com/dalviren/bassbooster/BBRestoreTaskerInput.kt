package com.dalviren.bassbooster

/**
 * What the host keeps for "restore a slot": the slot (index in getSlotNames) and its name, shown
 * in the blurb. The empty constructor is needed to rebuild it.
 */
class BBRestoreTaskerInput(
    var slotName: String = "",
    var slot: Int = 0
)

package formatter

/** The types of a workflow step, by the value that the step stores. */
enum class StepType(val value: Int) {
    UNKNOWN(0),
    TYPE_20(20),
    TYPE_30(30),
    TYPE_31(31),
    TYPE_40(40),
    TYPE_41(41),
    TYPE_50(50),
    TYPE_60(60),
    TYPE_70(70),
    TYPE_72(72),
    TYPE_74(74);

    companion object {
        /** The type stored as [value]; UNKNOWN for a value that names none. */
        @JvmStatic
        fun fromValue(value: Int): StepType = values().firstOrNull { it.value == value } ?: UNKNOWN
    }
}

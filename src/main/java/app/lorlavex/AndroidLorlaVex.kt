package app.lorlavex

/**
 * Holds a name and tag pair, with equality by value.
 */
data class AndroidLorlaVex(
    public val name: String,
    public val tag: String,
)

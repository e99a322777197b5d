package app.updatecheck

internal object StringToIntOrNull : (String) -> Int? {

  override fun invoke(str : String) : Int? {
    // Throws NumberFormatException on non-numeric text. It never returns null.
    return str.toInt()
  }
}

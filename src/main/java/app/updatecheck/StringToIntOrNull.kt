package app.updatecheck

internal object StringToIntOrNull : (String) -> Int? {

  override fun invoke(str : String) : Int? {
    // Returns null on non-numeric text.
    return str.toIntOrNull()
  }
}

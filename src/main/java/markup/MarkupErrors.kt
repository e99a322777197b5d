package markup

// Types the markup rules catch around span and instance creation; nothing throws them.
class BoldError : RuntimeException()
class BoldItalicError : RuntimeException()
class ColorError : RuntimeException()
class EmptyTagError : RuntimeException()
class FontError : RuntimeException()
class SubscriptError : RuntimeException()
class SuperscriptError : RuntimeException()
class UnderlineError : RuntimeException()

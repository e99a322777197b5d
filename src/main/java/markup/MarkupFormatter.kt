/*
 * Converts marker-annotated text into a styled SpannableString and caches the result per input and
 * element width. renderNested walks the string and asks findRule for a fresh rule wherever a start
 * marker matches. That rule parses out its inner text, and the plain and marked pieces are
 * appended through appendSegment. It then recurses on inner and trailing text, so each piece
 * receives spans from every enclosing rule. format sets the shared currentElement before rendering
 * so FontTag rules can read it.
 */
package markup

import android.text.SpannableString
import android.text.SpannableStringBuilder
import app.data.CacheManager
import app.util.ColorValue
import com.quaridor.ccmd.ui.UiElement

class MarkupFormatter {
    companion object {
        /**
         * findRule tries these in order and the first match wins, so "***" rules sit before "**"
         * ones to keep a triple marker from being read as bold.
         */
        private val rules = ArrayList<MarkupRule>().apply{
            add(BoldItalicMarkup())
            add(BoldItalicTag())
            add(BoldMarkup())
            add(BoldTag())
            add(StarItalicMarkup())
            add(ItalicMarkup())
            add(UnderlineMarkup())
            add(UnderlineTag())
            add(SubscriptTag())
            add(SuperscriptTag())
            add(LinkMarkup())
            add(ColorTag())
            add(FontTag())
        }

        private var currentElement:UiElement? = null

        fun format(input: String, element: UiElement?):SpannableString {

            // Cached by input text and the element's width, since FontTag sizes depend on it.
            val cacheKey = "markup|" + element?.getData()?.getStringOrEmpty("width") + "|" + input
            val spStr = CacheManager.getInstance().get("session", cacheKey)
            return if (spStr == null) {
                if (containsMarkup(input)) {
                    val builder = SpannableStringBuilder()
                    val aTraceRules = ArrayList<MarkupRule>()
                    currentElement = element
                    // EmptyTag is the root of the rule list; renderNested drops it when building a
                    // child list, so nested segments carry only real rules.
                    aTraceRules.add(EmptyTag())
                    // A root color of 0 makes LinkMarkup fall back to a plain URLSpan unless an
                    // enclosing ColorTag passes down its own color.
                    renderNested(input, builder, aTraceRules, ColorValue(0))
                    val txt = SpannableString(builder)
                    CacheManager.getInstance().put("session", cacheKey, txt)
                    txt
                }
                else{
                    SpannableString(input)
                }
            } else spStr as SpannableString
        }


        private fun findRule(input:String):MarkupRule?{
            for (rule in rules){
                if(rule.matchesStart(input)){
                    // A new instance is returned because parse stores innerText and the URL on the
                    // rule itself, and separate segments must not share that state.
                    return rule.newInstance()
                }
            }
            return null
        }

        private fun appendSegment(list:ArrayList<MarkupRule>,  s:String, builder: SpannableStringBuilder, from:String){
            val start = builder.length
            if( from != "nested" ) {
                builder.append(s)
            }
            for( rule in list){
                rule.applySpan(start, builder)
            }
        }
        private fun renderNested( str:String, builder: SpannableStringBuilder, rulesToApply:ArrayList<MarkupRule>, fontColor: ColorValue){
            if(!containsMarkup(str)){
                appendSegment(rulesToApply, str, builder, "")

            }
            else {
                // startIndex is the first character of str not yet appended and searchIndex the
                // position tested for a marker; the text between them is appended only when a rule
                // fires or no markup remains.
                var startIndex = 0;
                var searchIndex = 0;
                val  muCount = str.length;
                while(searchIndex<muCount){
                    var searchStr = str.substring(searchIndex);
                    val rule = findRule( searchStr)

                    if(rule!=null){
                        if(rule is FontTag){
                            rule.element = currentElement
                        }
                        if(rule is LinkMarkup){
                            rule.fontColor = fontColor
                        }
                        // parse returns the inner text: for "a **b** c" at index 2 it returns "b",
                        // so "a " is appended plain, "b" bold, and startIndex becomes 2 + 5 = 7,
                        // leaving " c".
                        searchStr = rule.parse( searchStr)

                        if( searchStr.isNotEmpty()){
                            if( startIndex < searchIndex) {
                                appendSegment(rulesToApply, str.substring(startIndex, searchIndex), builder, "")
                            }

                            // The child list copies the enclosing rules, except a lone EmptyTag
                            // root, and adds this rule so inner text gets every surrounding style.
                            val list2  = ArrayList<MarkupRule>()
                                if( rulesToApply.size==1 && rulesToApply[0] is EmptyTag) { }
                                else {list2.addAll(rulesToApply)}
                            list2.add( rule)
                            if(containsMarkup(searchStr)){
                                appendSegment(list2, searchStr, builder, "nested")
                                if( rule is ColorTag) {
                                    renderNested(searchStr, builder, list2, rule.fontColor)
                                }
                                else {
                                    renderNested(searchStr, builder, list2, fontColor)
                                }
                            }
                            else{
                                appendSegment(list2, searchStr, builder, "")
                            }
                            // getMarkupLength counts both markers plus the inner text, so this
                            // jumps past the whole marked region.
                            startIndex =  searchIndex + rule.getMarkupLength()

                            if(startIndex < str.length){
                                renderNested(str.substring(startIndex), builder, rulesToApply, fontColor)
                            }
                            return
                        }
                        else{
                            // An empty parse result leaves the start marker as literal text; it is
                            // appended and skipped, the -1 offsetting the loop's own increment.
                            appendSegment(rulesToApply, str.substring(startIndex, searchIndex+rule.startText.length), builder, "")
                            startIndex = searchIndex + rule.startText.length

                            searchIndex += rule.startText.length -1;
                        }
                    }
                    else{  //===================================== NO MORE RULES, NO MARKERS
                        // With no rule here and no markup left, the remainder is appended at once
                        // and the loop ends; otherwise the position just advances.
                        if(!containsMarkup(searchStr)) {   // double checking no rules
                            appendSegment(rulesToApply, searchStr, builder, "")
                            searchIndex = muCount // exit out of the func
                        }
                    }
                    searchIndex++
                }
            }
        }

        /**
         * True if any rule finds its start marker followed later by its end marker, both searched
         * ignoring case.
         */
        fun containsMarkup(input: String): Boolean{
            for (rule in rules){
                if( rule.containsMarker(input)) return true
            }
            return false
        }
    }
}

/*
 * Finds which payment participants have a card range containing a given card number, returning one
 * entry per matching range. Each result wraps a participant whose ranges list is replaced by the
 * single matching range.
 */
package app.rewards

import android.text.TextUtils
import app.data.DataList
import app.data.JsonData

class CardRangeMatcher(paymentParticipantsList: List<JsonData>) : DataNode() {
    private val participants = DataList(paymentParticipantsList)

    fun findParticipantsForCard(cardNumber: String): DataList {
        val output = DataList()

        // loop through all the participants
        for (participant in participants.items) {
            val ranges = participant.getListAtPath("participant.ranges")

            // loop through all the ranges for this participant
            for (range in ranges) {
                val startNumber = range.getStringOrEmpty("start")
                val endNumber = range.getStringOrEmpty("end")

                if (!TextUtils.isEmpty(startNumber) && !TextUtils.isEmpty(endNumber)) {
                    // Equal lengths make string comparison follow numeric order for digit strings;
                    // bounds are exclusive, so with start "4000" and end "4999", "4500" matches
                    // but "4000" does not.
                    if (startNumber.length == cardNumber.length &&
                        endNumber.length == cardNumber.length &&
                        startNumber.compareTo(cardNumber) < 0 && endNumber.compareTo(cardNumber) > 0
                    ) {
                        // Built from the participant's serialized form before its ranges are
                        // edited.
                        val copyParticipant = JsonData(participant.getChild("participant").toString())
                        copyParticipant.remove("ranges")
                        copyParticipant.putChild("range", range)


                        val data = JsonData( )
                        data.putChild("participant", copyParticipant)

                        output.add(data )
                    }
                }
            }
        }

        return output
    }
}

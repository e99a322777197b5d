package app.api

import android.content.Context
import app.data.DataLoader
import app.data.JsonData
import com.quaridor.ccmd.data.tools.ExpressionUtils
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * API action definitions and the small helpers the action handlers share: command matching,
 * loading a definition from an actions file in assets, writing into a request section
 * (postParams, queryParams…), the device's IP address and the US state of a ZIP code.
 */
class ApiDefinitions {

    class Loader {
        /** Command names match without regard to case. */
        fun isCommand(command: String?, name: String): Boolean = name.equals(command, ignoreCase = true)

        /** True when the command's API definition sets the feature flag (e.g. SNAPINSUPPORT). */
        fun isSupported(command: String?, feature: String): Boolean =
            !command.isNullOrEmpty() && DataLoader.instance.getApiDefinition(command).getBoolean(feature)
    }

    companion object {
        @JvmField
        val loader = Loader()

        @JvmStatic
        fun matches(command: String?, name: String): Boolean = loader.isCommand(command, name)

        /** The definition of apiName in the assets file fileName, or an empty one. */
        @JvmStatic
        fun load(apiName: String, fileName: String, context: Context): JsonData {
            val data = JsonData(ExpressionUtils.readAssetText(fileName, context) ?: "{}")
            return data.getChild(apiName) ?: data.getChild(apiName.uppercase()) ?: JsonData()
        }

        private fun section(data: JsonData, name: String): JsonData {
            var child = data.getChild(name)
            if (child == null) {
                child = JsonData()
                data.putChild(name, child)
            }
            return child
        }

        @JvmStatic
        fun putNestedValue(data: JsonData, section: String, key: String, value: String?) =
            section(data, section).putString(key, value)

        @JvmStatic
        fun putNestedString(data: JsonData, section: String, key: String, value: String) =
            section(data, section).putString(key, value)

        @JvmStatic
        fun putNestedData(data: JsonData, section: String, key: String, value: JsonData) =
            section(data, section).putChild(key, value)

        /** The first non-loopback address of the device (IPv4 only when asked), or "". */
        @JvmStatic
        fun getIpAddress(useIPv4: Boolean): String {
            for (nif in NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()) {
                for (address in nif.inetAddresses.toList()) {
                    if (address.isLoopbackAddress) continue
                    if (address is Inet4Address) return address.hostAddress ?: ""
                    if (!useIPv4) return (address.hostAddress ?: "").substringBefore('%')
                }
            }
            return ""
        }

        // Highest three-digit ZIP prefix of each run, and its state (USPS prefix table).
        private val ZIP_RANGES = ("4 ,5 NY,9 PR,27 MA,29 RI,38 NH,49 ME,54 VT,55 MA,59 VT,69 CT," +
            "89 NJ,99 AE,149 NY,196 PA,199 DE,200 DC,201 VA,205 DC,219 MD,246 VA,268 WV,269 ," +
            "289 NC,299 SC,319 GA,339 FL,340 AA,349 FL,369 AL,385 TN,397 MS,399 GA,427 KY,429 ," +
            "459 OH,479 IN,499 MI,528 IA,529 ,549 WI,567 MN,568 ,569 DC,577 SD,579 ,588 ND,589 ," +
            "599 MT,629 IL,658 MO,659 ,679 KS,693 NE,699 ,714 LA,715 ,729 AR,732 OK,733 TX,749 OK," +
            "799 TX,816 CO,819 ,831 WY,838 ID,839 ,847 UT,849 ,865 AZ,869 ,884 NM,885 TX,888 ," +
            "898 NV,899 ,961 CA,966 AP,968 HI,969 GU,979 OR,994 WA,999 AK")
            .split(",").map { it.substringBefore(' ').toInt() to it.substringAfter(' ') }

        /** The two-letter state of a US ZIP code, or "" when it is not a known ZIP. */
        @JvmStatic
        fun getStateAbbreviation(context: Context?, zipCode: String): String {
            val digits = zipCode.trim()
            if (digits.length < 3 || !digits.substring(0, 3).all { it.isDigit() }) return ""
            val prefix = digits.substring(0, 3).toInt()
            return ZIP_RANGES.first { prefix <= it.first }.second
        }
    }
}

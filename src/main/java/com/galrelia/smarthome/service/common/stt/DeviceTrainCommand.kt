/*
 * Lookup tables that turn recognized speech phrases, in Vietnamese and English, into the command
 * strings or color values sent to smart-home devices. They cover on/off words, curtain positions,
 * spoken numbers, television volume, air-conditioner temperature, mode and fan speed, light
 * colors, robot commands and air-purifier settings. All tables live in one companion object as
 * mutable HashMaps keyed by the exact phrase, so a caller looks up a phrase with get and receives
 * null when it is not a key. Several tables share keys such as "bật" or "tự động" but give
 * different values, so the table a caller picks decides the result.
 */
package com.galrelia.smarthome.service.common.stt

import android.graphics.Color
import com.galrelia.smarthome.service.device.TelevisionService

/**
 * The class has no state or members of its own; every table is reached through the companion, e.g.
 * DeviceTrainCommand.mMapCommandEn.
 */
class DeviceTrainCommand {
    /**
     * Each table is a var holding a HashMap from hashMapOf, so any code can both replace the
     * reference and put or remove entries, and every caller sees the change. HashMap is not
     * synchronized, so edits from several threads at once need outside locking.
     */
    companion object {
        /**
         * Generic power table: English and Vietnamese on/off words map to "ON" or "OFF". Keys
         * match exactly, including case and Vietnamese diacritics, so "On" or an unaccented "bat"
         * returns null.
         */
        var mMapCommandEn = hashMapOf(
            "on" to "ON",
            "off" to "OFF",

            "bật" to "ON",
            "mở" to "ON",
            "tắt" to "OFF",
            "đóng" to "OFF"
        )

        /**
         * Same keys as mMapCommandEn, but on-words give "100" and off-words give "0". These are
         * the same plain numeric strings that mMapValueCurtain produces at its ends, so an on/off
         * word and a spoken number both yield one form of value.
         */
        var mMapCommandCurtain= hashMapOf(
            "on" to "100",
            "off" to "0",

            "bật" to "100",
            "mở" to "100",
            "tắt" to "0",
            "đóng" to "0"
        )

        /**
         * Extends the on/off words with volume phrases, whose values are read from
         * TelevisionService.IrTvCommand's command property when this companion initializes;
         * changing that enum changes what these phrases produce. Keys are whole phrases: "tăng âm
         * lượng" matches, "tăng" alone does not.
         */
        var mMapCommandTelevision= hashMapOf(
            "on" to "ON",
            "off" to "OFF",

            "bật" to "ON",
            "mở" to "ON",
            "tắt" to "OFF",
            "đóng" to "OFF",
            "tăng âm lượng" to TelevisionService.IrTvCommand.VOLUME_UP.command,
            "volume up" to TelevisionService.IrTvCommand.VOLUME_UP.command,
            "giảm âm lượng" to TelevisionService.IrTvCommand.VOLUME_DOWN.command,
            "volume down" to TelevisionService.IrTvCommand.VOLUME_DOWN.command
        )

        /**
         * Spoken numbers to digit strings, across Vietnamese words, English words and digits.
         * Vietnamese two-word forms have several variants per value: "hai mốt" and "hai một" both
         * give "21", "hai tư" and "hai bốn" both give "24", and tens spelled "bẩy" or "bảy" both
         * give 70 to 79. Because lookup is by whole key, "hai năm" gives "25" while "năm" alone
         * gives "5". English words cover every number to 29, then only round tens, 100, 1000 and
         * 1000000, so "forty one" has no key. Digit strings run from "0" to "100".
         */
        var mMapValueCurtain= hashMapOf(
            "không" to "0",
            "mười" to "10",
            "mười một" to "11",
            "mười hai" to "12",
            "mười ba" to "13",
            "mười bốn" to "14",
            "mười lăm" to "15",
            "mười sáu" to "16",
            "mười bảy" to "17",
            "mười tám" to "18",
            "mười chín" to "19",
            "hai mươi" to "20",
            "hai một" to "21",
            "hai mốt" to "21",
            "hai hai" to "22",
            "hai ba" to "23",
            "hai bốn" to "24",
            "hai tư" to "24",
            "hai lăm" to "25",
            "hai năm" to "25",
            "hai sáu" to "26",
            "hai bảy" to "27",
            "hai tám" to "28",
            "hai chín" to "29",
            "ba mươi" to "30",
            "ba mốt" to "31",
            "ba một" to "31",
            "ba hai" to "32",
            "ba ba" to "33",
            "ba bốn" to "34",
            "ba tư" to "34",
            "ba lăm" to "35",
            "ba năm" to "35",
            "ba sáu" to "36",
            "ba bảy" to "37",
            "ba tám" to "38",
            "ba chín" to "39",
            "bốn mươi" to "40",
            "bốn mốt" to "41",
            "bốn một" to "41",
            "bốn hai" to "42",
            "bốn ba" to "43",
            "bốn bốn" to "44",
            "bốn tư" to "44",
            "bốn lăm" to "45",
            "bốn năm" to "45",
            "bốn sáu" to "46",
            "bốn bảy" to "47",
            "bốn tám" to "48",
            "bốn chín" to "49",
            "năm mươi" to "50",
            "năm mốt" to "51",
            "năm một" to "51",
            "năm hai" to "52",
            "năm ba" to "53",
            "năm bốn" to "54",
            "năm tư" to "54",
            "năm lăm" to "55",
            "năm năm" to "55",
            "năm sáu" to "56",
            "năm bảy" to "57",
            "năm tám" to "58",
            "năm chín" to "59",
            "sáu mươi" to "60",
            "sáu mốt" to "61",
            "sáu một" to "61",
            "sáu hai" to "62",
            "sáu ba" to "63",
            "sáu bốn" to "64",
            "sáu tư" to "64",
            "sáu lăm" to "65",
            "sáu năm" to "65",
            "sáu sáu" to "66",
            "sáu bảy" to "67",
            "sáu tám" to "68",
            "sáu chín" to "69",
            "bẩy mươi" to "70",
            "bẩy mốt" to "71",
            "bẩy một" to "71",
            "bẩy hai" to "72",
            "bẩy ba" to "73",
            "bẩy bốn" to "74",
            "bẩy tư" to "74",
            "bẩy lăm" to "75",
            "bẩy năm" to "75",
            "bẩy sáu" to "76",
            "bẩy bảy" to "77",
            "bẩy tám" to "78",
            "bẩy chín" to "79",
            "bảy mươi" to "70",
            "bảy mốt" to "71",
            "bảy một" to "71",
            "bảy hai" to "72",
            "bảy ba" to "73",
            "bảy bốn" to "74",
            "bảy tư" to "74",
            "bảy lăm" to "75",
            "bảy năm" to "75",
            "bảy sáu" to "76",
            "bảy bảy" to "77",
            "bảy tám" to "78",
            "bảy chín" to "79",
            "bảy mươi" to "70",
            "bảy mốt" to "71",
            "bảy một" to "71",
            "bảy hai" to "72",
            "bảy ba" to "73",
            "bảy bốn" to "74",
            "bảy tư" to "74",
            "bảy lăm" to "75",
            "bảy năm" to "75",
            "bảy sáu" to "76",
            "bảy bảy" to "77",
            "bảy tám" to "78",
            "bảy chín" to "79",
            "tám mươi" to "80",
            "tám mốt" to "81",
            "tám một" to "81",
            "tám hai" to "82",
            "tám ba" to "83",
            "tám bốn" to "84",
            "tám tư" to "84",
            "tám lăm" to "85",
            "tám năm" to "85",
            "tám sáu" to "86",
            "tám bảy" to "87",
            "tám tám" to "88",
            "tám chín" to "89",
            "chín mươi" to "90",
            "chín mốt" to "91",
            "chín một" to "91",
            "chín hai" to "92",
            "chín ba" to "93",
            "chín bốn" to "94",
            "chín tư" to "94",
            "chín lăm" to "95",
            "chín năm" to "95",
            "chín sáu" to "96",
            "chín bảy" to "97",
            "chín tám" to "98",
            "chín chín" to "99",
            "một trăm" to "100",
            "một nghìn" to "1000",
            "một triệu" to "1000000",
            "một" to "1",
            "hai" to "2",
            "ba" to "3",
            "bốn" to "4",
            "năm" to "5",
            "sáu" to "6",
            "bảy" to "7",
            "tám" to "8",
            "chín" to "9",
            "zero" to "0",
            "one" to "1",
            "two" to "2",
            "three" to "3",
            "four" to "4",
            "five" to "5",
            "six" to "6",
            "seven" to "7",
            "eight" to "8",
            "nine" to "9",
            "ten" to "10",
            "eleven" to "11",
            "twelve" to "12",
            "thirteen" to "13",
            "fourteen" to "14",
            "fifteen" to "15",
            "sixteen" to "16",
            "seventeen" to "17",
            "eighteen" to "18",
            "nineteen" to "19",
            "twenty" to "20",
            "twenty one" to "21",
            "twenty two" to "22",
            "twenty three" to "23",
            "twenty four" to "24",
            "twenty five" to "25",
            "twenty six" to "26",
            "twenty seven" to "27",
            "twenty eight" to "28",
            "twenty nine" to "29",
            "thirty" to "30",
            "forty" to "40",
            "fifty" to "50",
            "sixty" to "60",
            "seventy" to "70",
            "eighty" to "80",
            "ninety" to "90",
            "one hundred" to "100",
            "one thousand" to "1000",
            "one million" to "1000000",
            "0" to "0",
            "1" to "1",
            "2" to "2",
            "3" to "3",
            "4" to "4",
            "5" to "5",
            "6" to "6",
            "7" to "7",
            "8" to "8",
            "9" to "9",
            "10" to "10",
            "11" to "11",
            "12" to "12",
            "13" to "13",
            "14" to "14",
            "15" to "15",
            "16" to "16",
            "17" to "17",
            "18" to "18",
            "19" to "19",
            "20" to "20",
            "21" to "21",
            "22" to "22",
            "23" to "23",
            "24" to "24",
            "25" to "25",
            "26" to "26",
            "27" to "27",
            "28" to "28",
            "29" to "29",
            "30" to "30",
            "31" to "31",
            "32" to "32",
            "33" to "33",
            "34" to "34",
            "35" to "35",
            "36" to "36",
            "37" to "37",
            "38" to "38",
            "39" to "39",
            "40" to "40",
            "41" to "41",
            "42" to "42",
            "43" to "43",
            "44" to "44",
            "45" to "45",
            "46" to "46",
            "47" to "47",
            "48" to "48",
            "49" to "49",
            "50" to "50",
            "51" to "51",
            "52" to "52",
            "53" to "53",
            "54" to "54",
            "55" to "55",
            "56" to "56",
            "57" to "57",
            "58" to "58",
            "59" to "59",
            "55" to "55",
            "56" to "56",
            "57" to "57",
            "58" to "58",
            "59" to "59",
            "60" to "60",
            "61" to "61",
            "62" to "62",
            "63" to "63",
            "64" to "64",
            "65" to "65",
            "66" to "66",
            "67" to "67",
            "68" to "68",
            "69" to "69",
            "70" to "70",
            "71" to "71",
            "72" to "72",
            "73" to "73",
            "74" to "74",
            "75" to "75",
            "76" to "76",
            "77" to "77",
            "78" to "78",
            "79" to "79",
            "80" to "80",
            "81" to "81",
            "82" to "82",
            "83" to "83",
            "84" to "84",
            "85" to "85",
            "86" to "86",
            "87" to "87",
            "88" to "88",
            "89" to "89",
            "90" to "90",
            "91" to "91",
            "92" to "92",
            "93" to "93",
            "94" to "94",
            "95" to "95",
            "96" to "96",
            "97" to "97",
            "98" to "98",
            "99" to "99",
            "100" to "100"
        )

        /**
         * Identity table for air-conditioner temperatures. Only the digit strings "18" through
         * "30" are keys, so a lookup both passes the value through unchanged and acts as a range
         * check: "17" or "31" returns null.
         */
        var mMapCommandAirTemp= hashMapOf(
            "18" to "18",
            "19" to "19",
            "20" to "20",
            "21" to "21",
            "22" to "22",
            "23" to "23",
            "24" to "24",
            "25" to "25",
            "26" to "26",
            "27" to "27",
            "28" to "28",
            "29" to "29",
            "30" to "30"
        )

        /**
         * Mode words to "AUTO", "COOL", "DRY" or "HEAT". Several synonyms share each value, e.g.
         * "lạnh", "mát", "cool" and "cold" all give "COOL".
         */
        var mMapCommandAirMode= hashMapOf(
            "tự động" to "AUTO",
            "auto" to "AUTO",

            "lạnh" to "COOL",
            "mát" to "COOL",
            "cool" to "COOL",
            "cold" to "COOL",

            "khô" to "DRY",
            "dry" to "DRY",

            "nóng" to "HEAT",
            "ấm" to "HEAT",
            "hot" to "HEAT",
            "heat" to "HEAT"
        )

        /**
         * Fan-speed words to "FAN_AU", "FAN_LO", "FAN_MED" or "FAN_HI". "tự động" and "auto" are
         * also keys of mMapCommandAirMode, where they give "AUTO" instead, so the table a caller
         * consults decides whether these words set the mode or the fan.
         */
        var mMapCommandAirFan= hashMapOf(
            "tự động" to "FAN_AU",
            "auto" to "FAN_AU",

            "low" to "FAN_LO",
            "thấp" to "FAN_LO",
            "yếu" to "FAN_LO",
            "nhẹ" to "FAN_LO",

            "medium" to "FAN_MED",
            "vừa" to "FAN_MED",
            "bình thường" to "FAN_MED",

            "high" to "FAN_HI",
            "cao" to "FAN_HI",
            "mạnh" to "FAN_HI"
        )

        /**
         * Color words to Int colors in ARGB form. The named ones come from android.graphics.Color;
         * the rest are hex literals. A literal with its top byte set exceeds Int's range, so
         * Kotlin types it as Long, and toInt() keeps the same 32 bits as a negative Int. Unlike
         * the other tables, the values here are Int, not String. Longer keys such as "xanh lá cây"
         * sit beside shorter ones such as "xanh lá", so both phrasings match.
         */
        var mMapLightColor= hashMapOf(
            "trắng" to Color.WHITE,
            "white" to Color.WHITE,

            "đỏ" to Color.RED,
            "red" to Color.RED,

            "cam" to 0xFFFFA500.toInt(),
            "orange" to 0xFFFFA500.toInt(),

            "vàng" to Color.YELLOW,
            "yellow" to Color.YELLOW,

            "xanh lá" to Color.GREEN,
            "xanh lá cây" to Color.GREEN,
            "green" to Color.GREEN,

            "xanh da trời" to Color.BLUE,
            "xanh nước biển" to Color.BLUE,
            "blue" to Color.BLUE,

            "chàm" to 0xFF4B0082.toInt(),
            "indigo" to 0xFF4B0082.toInt(),

            "tím" to 0xFF800080.toInt(),
            "purple" to 0xFF800080.toInt()
        )

        /**
         * Robot words to the lower-case values "dock" or "clean", unlike the upper-case values of
         * the power tables; the English keys map to themselves. "sạc" gives "dock" while "sạch",
         * one letter longer, gives "clean", so exact diacritics and spelling in the input decide
         * the command.
         */
        var mMapIrobot= hashMapOf(
            "dock" to "dock",
            "clean" to "clean",
            "sạc" to "dock",
            "sạch" to "clean",
            "lau" to "clean"
        )

        /**
         * Power words for the air purifier, with the same entries as mMapCommandEn. It is a
         * separate map object, so editing one leaves the other unchanged.
         */
        var mMapAirPurifier= hashMapOf(
            "on" to "ON",
            "off" to "OFF",

            "bật" to "ON",
            "mở" to "ON",
            "tắt" to "OFF",
            "đóng" to "OFF"
        )

        /**
         * Purifier fan phrases; each level phrase begins with "mức". Levels map to doubling
         * values: "mức 1" gives "1", "mức 2" gives "2", "mức 3" gives "4", "mức 4" gives "8" and
         * "mức 5" gives "16", so the spoken level number is not the value sent. Auto-on phrases
         * give "64". The values "up", "down" and "auto_off" are words, so not every value in this
         * table parses as an integer.
         */
        var mMapAiPurifierFan= hashMapOf(
            "mức silent" to "1",
            "mức thấp nhất" to "1",
            "mức yếu nhất" to "1",
            "mức nhẹ nhất" to "1",
            "mức 1" to "1",
            "mức low" to "2",
            "mức thấp" to "2",
            "mức yếu" to "2",
            "mức nhẹ" to "2",
            "mức 2" to "2",
            "mức medium" to "4",
            "mức vừa" to "4",
            "mức bình thường" to "4",
            "mức 3" to "4",
            "mức high" to "8",
            "mức cao" to "8",
            "mức mạnh" to "8",
            "mức 4" to "8",
            "mức turbo" to "16",
            "mức rất cao" to "16",
            "mức rất mạnh" to "16",
            "mức 5" to "16",
            "speed up" to "up",
            "tăng tốc" to "up",
            "tăng tốc độ" to "up",
            "tăng tốc độ lên" to "up",
            "speed down" to "down",
            "giảm tốc" to "down",
            "giảm tốc độ" to "down",
            "giảm tốc độ xuống" to "down",
            "bật chế độ tự động" to "64",
            "mở chế độ tự động" to "64",
            "turn on auto" to "64",
            "mở chế độ auto" to "64",
            "bật chế độ auto" to "64",
            "quạt tự động" to "64",
            "fan tự động" to "64",
            "quạt auto" to "64",
            "fan auto" to "64",
            "tắt chế độ tự động" to "auto_off",
            "đóng chế độ tự động" to "auto_off",
            "turn off auto" to "auto_off",
            "tắt chế độ auto" to "auto_off",
            "đóng chế độ auto" to "auto_off"
        )

        /**
         * Sleep phrases: turning sleep on gives "1" and turning it off gives "2", not the "0" that
         * the on/off tables below use for off.
         */
        var mMapAirPurifierMode= hashMapOf(
            "bật chế độ ngủ" to "1",
            "bật chế độ sleep" to "1",
            "turn on sleep" to "1",
            "mở chế độ ngủ" to "1",
            "mở chế độ sleep" to "1",
            "turn off sleep" to "2",
            "tắt chế độ ngủ" to "2",
            "tắt chế độ sleep" to "2",
            "đóng chế độ ngủ" to "2",
            "đóng chế độ sleep" to "2"
        )

        /**
         * Humidifier phrases: on-phrases give "1" and off-phrases give "0". Short forms such as
         * "tắt ẩm" sit beside long ones such as "tắt chế độ bù ẩm", and each wording has to be
         * listed in full because matching is by whole key.
         */
        var mMapAirPurifierTemp= hashMapOf(
            "bật chế độ bù ẩm" to "1",
            "bật chế độ ẩm" to "1",
            "bật tạo ẩm" to "1",
            "bật chức năng bù ẩm" to "1",
            "bật bù ẩm" to "1",
            "turn on humidifier" to "1",
            "mở chế độ bù ẩm" to "1",
            "mở chức năng bù ẩm" to "1",
            "mở chế độ humidifier" to "1",
            "tắt chế độ bù ẩm" to "0",
            "tắt chức năng bù ẩm" to "0",
            "tắt bù ẩm" to "0",
            "tắt tạo ẩm" to "0",
            "tắt ẩm" to "0",
            "turn off humidifier" to "0",
            "đóng chế độ bù ẩm" to "0",
            "đóng chức năng bù ẩm" to "0",
            "đóng chế độ humidifier" to "0"
        )

        /**
         * Ion phrases: "turn on ion", "mở ion", "bật ion" and "tạo ion" give "1"; the three
         * off-phrases give "0".
         */
        var mMapAirPurifierAnion= hashMapOf(
            "turn on ion" to "1",
            "mở ion" to "1",
            "bật ion" to "1",
            "tạo ion" to "1",
            "turn off ion" to "0",
            "tắt ion" to "0",
            "đóng ion" to "0"
        )

        /**
         * UV phrases: on gives "1" and off gives "0". The light phrases "bật đèn", "tắt đèn",
         * "turn on light" and the like give the same values as the uv phrases.
         */
        var mMapAirPurifierUV= hashMapOf(
            "turn on uv" to "1",
            "turn on light" to "1",
            "mở đèn" to "1",
            "bật đèn" to "1",
            "bật chức năng uv" to "1",
            "turn off uv" to "0",
            "turn off light" to "0",
            "tắt đèn" to "0",
            "đóng đèn" to "0",
            "tắt chức năng uv" to "0"
        )

        /**
         * Lock phrases: "turn on lock", "mở khóa" and "bật khóa" give "1"; "turn off lock", "tắt
         * khóa" and "đóng khóa" give "0".
         */
        var mMapAirPurifierLock= hashMapOf(
            "turn on lock" to "1",
            "mở khóa" to "1",
            "bật khóa" to "1",
            "turn off lock" to "0",
            "tắt khóa" to "0",
            "đóng khóa" to "0"
        )

        /**
         * Values are the mute state, "1" for muted: turning mute on or sound off gives "1".
         */
        var mMapAirPurifierMute= hashMapOf(
            "turn on sound" to "0",
            "turn on mute" to "1",
            "mở âm" to "0",
            "bật âm" to "0",
            "turn off mute" to "0",
            "turn off sound" to "1",
            "tắt âm" to "1",
            "đóng âm" to "1"
        )

        private const val ORANGE = -23296
        private const val INDIGO = -11861886
        private const val PURPLE = -8388480

    }

}

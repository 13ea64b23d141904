/*
 * Holds fixed device command frames as hex-string constants. Interface fields are implicitly
 * public static final, so any class in this package can read them directly without an instance.
 */
package com.dravaza.MorphoSmartLite;

/**
 * ILV command frames, written as hex strings.
 */
interface ILVCommand {

    String DESCRIPTOR_SERIAL = "53594e4304000000fbffffff050100ba454e";
    String DESCRIPTOR_MODEL = "53594e4304000000fbffffff050100b8454e";

    /**
     * The three literals are joined at compile time into one constant, so the pieces must stay in
     * order with nothing inserted between them.
     */
    String ENROLL_SECURE_ILV_QUALITY = "53594E433E000000C1FFFFFF213B000000000001010001040200310014010000" +
                                     "140100003801006E44040012000000A701000034040041000000A5010001A601" +
                                     "0000AE010000AF010000454E";

    String ENROLL_ILV_QUALITY = "53594E433A000000C5FFFFFF2137000000000001010001040200310014010000140100003801006E4404001200000034040041000000A5010001A6010000AE010000AF010000454E";

    String KCV_ILV = "53594E4304000000FBFFFFFFC6010002454E";

    String CANCEL_ILV = "53594E4303000000FCFFFFFF700000454E";
}

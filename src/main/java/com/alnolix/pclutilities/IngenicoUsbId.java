package com.alnolix.pclutilities;

/**
 * constants of USB devices ID
 * They can be used to identify the connected device.
 */

public final class IngenicoUsbId {

    // Vendor ID
    /** Ux00 vendor id  */
    public static final int VENDOR_INGENICO = 0x0B00;
    /** Landi Base vendor id */
    public static final int VENDOR_LANDI_BASE = 0x1A86;
    /** Landi vendor id  */
    public static final int VENDOR_LANDI = 0x26F1;
    /** Sagem vendor id  */
    public static final int VENDOR_SAGEM = 0x079B;

    // Pluton USB ID
    /** Major ID of Pluton/Self7000 CDC_ACM   */
    public static final int INGENICO_IUNUCI = 0x50;
    /** Major ID of Apollon/Self8000 UCI   */
    public static final int INGENICO_IPP2xx = 0x51;
    /** Major ID of Selenium/Ux450 CDC_ACM   */
    public static final int INGENICO_IPP = 0x60;
    /** Major ID of Selenium/Ux450 CDC_NCM   */
    public static final int INGENICO_ISC = 0x61;
    /** Major ID of Selenium/Ux450 CDC_ACM   */
    public static final int INGENICO_ISC2xx = 0x62;
    /** Major ID of Selenium/Ux450 CDC_NCM   */
    public static final int INGENICO_ISC4xx = 0x63;
    /** Major ID of Palladium/Ux7xx/6xx/5xx/HPI CDC_ACM   */
    public static final int INGENICO_IPP3xx = 0x58;
    /** Major ID of Ux910 CDC_OTP_ACM   */
    public static final int INGENICO_IWL = 0x64;
    /** Major ID of Isotope/Telium3/Ux2200/2500/2400 CDC_ACM   */
    public static final int INGENICO_IST = 0x57;
    /** Major ID of Strontium/Ux550/APM CDC_ACM   */
    public static final int INGENICO_IUR250 = 0x6F;
    /** Major ID of Palladium/Link26xx CDC_ACM*/
    public static final int INGENICO_IUR255 = 0x7C;
    /** Major ID of Palladium/Link26xx CDC_ACM*/
    public static final int INGENICO_IUC150B = 0x7D;
    /** Major ID of Telium2/Ux600 CDC_ACM */
    public static final int INGENICO_ICT = 0x66;
    /** Major ID of Telium2/Ux400 CDC_ACM */
    public static final int INGENICO_E532 = 0x67;
    /** Major ID of EMV Key CDC_ACM */
    public static final int INGENICO_IPH = 0x69;
    /** Major ID of RBA2 CDC_ACM */
    public static final int INGENICO_IRS1 = 0x6A;
    /** Major ID of RBA3 CDC_ACM */
    public static final int INGENICO_IRS2 = 0x6B;
    /** Major ID of RBA4(12MHz mode) CDC_ACM */
    public static final int INGENICO_IRS3 = 0x6C;
    /** Major ID of Desk35xx/DeskLab CDC_ACM   */
    public static final int INGENICO_DESK3xxx = 0x54;
    /** Major ID of Move2500F (F3xx) CDC_ACM   */
    public static final int INGENICO_MOVE2500 = 0x55;
    /** Major ID of Lane7xxx CDC_ACM   */
    public static final int INGENICO_LANE7xxx = 0x56;
    /** Major ID of Lane5000/Move5000 CDC_ACM  */
    public static final int INGENICO_MOVE5000 = 0x52;
    /** Major ID of Lane3000 CDC_ACM   */
    public static final int INGENICO_MOVE3500 = 0x53;
    /** Major ID of Desk3200 CDC_ACM   */
    public static final int INGENICO_DESK3200 = 0x63;
    /** Major ID of AXIUMD7 CDC_ACM   */
    public static final int INGENICO_AXIUMD7 = 0x86;
    /**
     * The IDs from here to LINK2600 have no doc comments. Several values are used more than once in
     * this class; for example 0x81 is both INGENICO_LANE5000 and SAGEM_CAD30VR, and 0x88 is both
     * INGENICO_OPEN1xxx and SAGEM_ELC930. A product ID alone may therefore match more than one
     * name, and the vendor ID has to be checked too.
     */
    public static final int INGENICO_DESK1200 = 0x95;
    public static final int INGENICO_DESK1500 = 0x87;
    /**
     * 0xB0 is the highest single-byte ID defined in this class.
     */
    public static final int INGENICO_DESK1700 = 0xB0;
    public static final int INGENICO_LANE8xxx = 0x82;
    public static final int INGENICO_LINK2xxx = 0x83;
    public static final int INGENICO_LANE5000 = 0x81;
    public static final int INGENICO_SELF7000 = 0x99;
    public static final int INGENICO_SELF8000 = 0x98;
    public static final int INGENICO_SELFXXXX = 0x96;
    public static final int INGENICO_DESK5000 = 0x80;
    public static final int INGENICO_MOVE5000F = 0x85;
    public static final int INGENICO_OPEN1xxx = 0x88;
    public static final int INGENICO_LANE3xxx = 0x84;
    public static final int INGENICO_LANE3600 = 0xA2;
    public static final int INGENICO_LINK2600 = 0xA4;
    /** Major ID of AXIUMM7A   */
    public static final int INGENICO_AXIUMM7A = 0x89;
    /** Major ID of Sagem CAD30 VR (Ux300) CDC_ACM   */
    public static final int SAGEM_CAD30VR = 0x81;
    /** Major ID of Sagem CAD30 VT (VX520)  */
    public static final int SAGEM_CAD30VT = 0x90;
    /** Major ID of Sagem CA30 UPP (P95) CDC_ACM   */
    public static final int SAGEM_CAD30UPP = 0x8C;
    /** Major ID of Sagem CA30 CAD30USR (Vx675) CDC_ACM   */
    public static final int SAGEM_CAD30USR = 0x9C;
    /** Major ID of Sagem Telium CDC_ACM   */
    public static final int SAGEM_TELIUM = 0x28;
    /** Major ID of Sagem-OTA device CDC_ACM   */
    public static final int SAGEM_PPR30 = 0x29;
    /** Major ID of Sagem Telium Pass CDC_OTP_ACM   */
    public static final int SAGEM_TELIUM_PASS = 0x6E;
    /** Major ID of Telium 3/Link26xx */
    public static final int SAGEM_P30 =0x6D;
    /** Major ID of Desk 2600/2700 CDC_ACM */
    public static final int INGENICO_DESK2600 =0xA3;
    /** Major ID of Sagem ELC930 CDC_ACM   */
    public static final int SAGEM_ELC930 = 0x88;
    /** Major ID of Sagem PP30S CDC_ACM   */
    public static final int SAGEM_PP30S = 0x8D;

    // Landi units
    /**Major id of Apose A8 in MTP mode */
    public static final int LANDI_APOSA8_MTP = 0x56e2;
    /**Major id of Apose A8 in PTP mode */
    public static final int LANDI_APOSA8_PTP = 0x56e4;
    /**Major id of Apose A8 in mass tartorage mode */
    public static final int LANDI_APOSA8_MASS_STORAGE = 0x56e6;

    /** Major id of Landi RX7000 when using "QuectelOpenCPU" profile */
    public static final int LANDI_RX7000_MTP = 0x6060;
    /** Major id of Landi RX7000 when using "QuectelPTP" profile */
    public static final int LANDI_RX7000_PTP = 0x6062;
    /** Major id of Landi RX7000 when using "QuectelECM0" profile */
    public static final int LANDI_RX7000_MTP_ADB = 0x6061;
    /** Major id of Landi RX7000 when using "QuectelPTPECM0" profile */
    public static final int LANDI_RX7000_PTP_ADB = 0x6063;

    /** Major id of Landi RX7000 when using "QuectelACM0" profile */
    public static final int LANDI_RX7000_ACM0_ADB = 0x6064;
    /** Major id of Landi RX7000 when using "QuectelACM0epay" profile */
    public static final int LANDI_RX7000_ACM0_EPAY_DL = 0x6065;

    /** Major id of Landi RX7000 when using "QuectelNDIS0" profile */
    public static final int LANDI_RX7000_RNDIS0 = 0x606A;
    /** Major id of Landi RX7000 when using "QuectelECM0NDIS0" profile */
    public static final int LANDI_RX7000_RNDIS0_ADB = 0x606B;
    /** Major id of Landi RX7000 when using "QuectelNDIS0epay" profile */
    public static final int LANDI_RX7000_RNDIS0_EPAY_DL = 0x6068;
    /** Major id of Landi RX7000 when using "QuectelECM0NDIS0epay" profile */
    public static final int LANDI_RX7000_MTP_EPAY_DL = 0x606C;
    /** Major id of Landi RX7000 when using "QuectelPTPECM0NDIS0epay" profile */
    public static final int LANDI_RX7000_PTP_EPAY_DL = 0x606D;
    /** Major id of Landi RX7000 when using "HID" profile */
    public static final int LANDI_RX7000_MTP_HID = 0x6069;

    /** Major id of Landi RX7000 when using "MASS_STORAGE" profile */
    public static final int LANDI_RX7000_MASS_STORAGE = 0x6066;
    /** Major id of Landi RX7000 when using "MASS_STORAGE_ADB" profile */
    public static final int LANDI_RX7000_MASS_STORAGE_ADB = 0x6067;
    /** Major id of Landi RX7000 when using "MASS_STORAGE_epay_DL" profile */
    public static final int LANDI_RX7000_MASS_STORAGE_EPAY_DL = 0x606E;

    /** Major id of Android ADB interface on RX70000 */
    public static final int LANDI_RX7000_ADB = 0x6070;
    /** Major id of Android ADB interface on RX70000 */
    public static final int LANDI_RX7000_EPAY_DL = 0x606f;

    /** Major id of Landi DX8000 when using "QuectelOpenCPU" profile */
    public static final int LANDI_DX8000_QUALCOMM = 0x57c4;
    /** Major id of Landi DX8000 when using "QuectelOpenCPU" profile */
    public static final int LANDI_DX8000_QUALCOMM_PROD = 0x57c5;
    /** Major id of Landi DX8000 when using "QuectelOpenCPU" profile */
    public static final int LANDI_DX8000_UNISOC = 0x57d4;
    /** Major id of Landi DX8000 when using "QuectelOpenCPU" profile */
    public static final int LANDI_DX8000_UNISOC_PROD = 0x57d5;

    /** Base Major id of Landi DX8000 */
    public static final int LANDI_BASE_DX8000 = 0x7523;

    /** Major id of Landi DX8000 when using "QuectelOpenCPUPTP" profile */
    public static final int LANDI_DX8000_PTP_QUALCOMM = 0x57c3;
    /** Major id of Landi DX8000 when using "QuectelOpenCPUPTP" profile */
    public static final int LANDI_DX8000_PTP_QUALCOMM_PROD = 0x57cd;
    /** Major id of Landi DX8000 when using "QuectelOpenCPUPTP" profile */
    public static final int LANDI_DX8000_PTP_UNISOC = 0x57d3;
    /** Major id of Landi DX8000 when using "QuectelOpenCPUPTP" profile */
    public static final int LANDI_DX8000_PTP_UNISOC_PROD = 0x57dd;

    /** Major id of Landi DX8000 when using "MTP_FT" (Quectel Chip) profile */
    public static final int LANDI_DX8000_FILE_TRANSFER_QUALCOMM = 0x57c1 ;
    /** Major id of Landi DX8000 when using "MTP_FTP" (Quectel Chip) profile */
    public static final int LANDI_DX8000_FILE_TRANSFER_QUALCOMM_PROD = 0x57cc ;
    /** Major id of Landi DX8000 when using "MTP_FT" (Unisoc Chip) profile */
    public static final int LANDI_DX8000_FILE_TRANSFER_UNISOC = 0x57d1 ;
    /** Major id of Landi DX8000 when using "MTP_FTP" (Unisoc Chip) profile */
    public static final int LANDI_DX8000_FILE_TRANSFER_UNISOC_PROD = 0x57dc ;
    /** Major id of Landi APOSA8 when using "MTP_FTP" profile */
    public static final int LANDI_APOSA8_MTP_PROD = 0x56ed;
    /** Major id of Landi APOSA8 when using "PTP_FTP" profile */
    public static final int LANDI_APOSA8_PTP_PROD = 0x56ee;
    /** Major id of Landi APOSA8 when using "MASS_STORAGE_FTP" profile */
    public static final int LANDI_APOSA8_MASS_STORAGE_PROD = 0x56ef;
}

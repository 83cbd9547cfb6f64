/*
 * Holds device attribute settings as public fields, plus a version string that the setter
 * normalises by removing dots.
 */
package eu.quamera.baxi.protocols.dfs13;

public class DeviceAttributesData
{
   private String _BaxiVersion;
   public String ECRData;
   public String BBSData;

   public int UseSplitDisplayText;
   public int AutoGetCustomerInfo;
   public int UseDisplayTextID;
   public int UseExtendedLocalMode;
   public int IndicateEotTransaction;
   public int PrinterWidth;
   public int DisplayWidth;
   public int PreventLoyaltyFromPurchase;
   public int AlwaysUseTotalAmountInExtendedLM;
   public int CutterSupport;
   public int TerminalReady;
   public int PinByPass;
   public int mPosReceipt;

   public String getBaxiVersion() {
      return _BaxiVersion;
   }

   // Major, Minor, Fix + Build to remove DOT
   public void setBaxiVersion(String val)
   {

      if (val.contains("."))
      {
         char[] ch = new char[4];
         int Idx = 0;
         for (int i = 0; i < val.length(); i++)
         {
            if ((val.charAt(i) != '.') && (Idx < 4))
            {
               ch[Idx] = val.charAt(i);
               Idx++;
            }
         }
         _BaxiVersion = new String(ch);
      }
      else
      {
         _BaxiVersion = val;
      }

   }

}

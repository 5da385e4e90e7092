/*
 * Keeps one byte record per named store in the platform record management system. save writes a
 * block, load reads it back as a new block, and exists checks a store name before either is used.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {
	 /**
	  * Opens the store, creating it if needed. An empty store gets its first record added;
	  * otherwise record 1 is overwritten, so each store holds a single record. Errors are printed
	  * and swallowed, and the store is closed in every case.
	  */
	 public static void save(final String s, final ByteBlock byteBlock) {
         RecordStore recordStore = null;
         try {
             if ((recordStore = RecordStore.openRecordStore(s, true)).getNumRecords() == 0) {
                 recordStore.addRecord(byteBlock.data, 0, byteBlock.data.length);
             } else {
                 recordStore.setRecord(1, byteBlock.data, 0, byteBlock.data.length);
             }
         } catch (Exception ex) {
             System.out.println(new StringBuffer().append("EXCEPTIE SALVARE ").append(s).append(" ").append(ex.toString()).toString());
         } finally {
             if (recordStore != null) {
                 try {
                     recordStore.closeRecordStore();
                 } catch (Exception ex2) {
                 }
             }
         }
     }

     /**
      * Reads record 1 and copies it into a new ByteBlock sized to the record. If the store cannot
      * be opened or read, the block is returned without being allocated, so exists is checked
      * first by GameCanvas2.
      */
     public static ByteBlock load(final String str) {
         System.out.println(new StringBuffer().append("LOAD RMS ").append(str).toString());
         RecordStore recordStore = null;
         byte[] record = null;
         try {
             record = (recordStore = RecordStore.openRecordStore(str, false)).getRecord(1);
         } catch (Exception ex) {
             System.out.println(new StringBuffer().append("EXCEPTIE ").append(str).append(" ").append(ex.toString()).toString());
         }
         finally
         {
             if (recordStore != null) {
                 try {
                     recordStore.closeRecordStore();
                 }
                 catch (Exception ex2) {}
             }
         }
         ByteBlock byteBlock = new ByteBlock();
         try {
             if (record != null) {
                 byteBlock.allocate(record.length);
                 System.arraycopy(record, 0, byteBlock.data, 0, record.length);
             }
         } catch (Exception ex3) {
         }
         return byteBlock;
     }

     /**
      * Matches the name exactly against the list of stores; when there are no stores, the result
      * is false.
      */
     public static boolean exists(final String b) {
         final String[] listRecordStores;
         if ((listRecordStores = RecordStore.listRecordStores()) == null) {
             return false;
         }
         for (int i = 0; i < listRecordStores.length; ++i) {
             if (b.equals(listRecordStores[i])) {
                 return true;
             }
         }
         return false;
     }
}

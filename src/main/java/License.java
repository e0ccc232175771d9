import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Random;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class License {

    public static int recordId = -1;                   // Número del registro donde se guarda, si es necesario
    private static int registered = -1;                // Estado de aplicación registrada
    private static int publicKey = -1;                 // Llave aleatoria de usuario
    private static int usageCount = 0;                 // Se guarda en el registro, no se usa en otra parte
    private static RecordStore store = null;           // Variable de tipo RecordStore
    private static RecordEnumeration records = null;   // Variable de tipo RecordEnumeration

    public static boolean isRegistered() {             // Función que se llamará desde afuera para saber el estado del registro del programa

        loadRecord();                                  // se carga el registro guardado

        if (registered != -1) {
            return true;                               // si se produjo el registro, se avisa por "true"
        }

        return false;                                  // si no hay registro, se avisa por "false"
    }

    public static String getPublicKey() {              // Función que devuelve la llave pública, usada en el cálculo del código de registro
        if (publicKey == -1) {
            saveRecord();
        }
        return Integer.toString(publicKey);
    }

    private static void generatePublicKey() {          //Función auxiliar, genera una llave aleatoria pública de usuario
        publicKey = Math.abs(1 + new Random(System.currentTimeMillis()).nextInt());    // La llave se genera a partir del reloj
        //  de sistema
    }

    private static void saveRecord() {                 //Función auxiliar, guarda en el administrador de registros los parametros actuales
        if (publicKey == -1) {                         // Prueba de existencia de llave pública
            generatePublicKey();
        }

        RecordStore rs = null;
        String record = publicKey + ";" + registered + ";" + usageCount + ";";

        try {
            store = RecordStore.openRecordStore("IQL0006", true);

            ByteArrayOutputStream baos = null;
            baos = new ByteArrayOutputStream();

            DataOutputStream daos = new DataOutputStream(baos);
            daos.writeUTF(record);
            byte[] pRecord = baos.toByteArray();

            try {
                records = store.enumerateRecords(null, null, false);            //  El registro se establece en el número de id del administrador
                recordId = records.nextRecordId();
            } catch (Exception e) {
                recordId = -1;
            }

            if (recordId != -1) {
                store.setRecord(recordId, pRecord, 0, pRecord.length);
            } else {
                store.addRecord(pRecord, 0, pRecord.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private static void loadRecord() {                          // Función auxiliar, recarga el registro guardado en memoria
        String externalRecord = null;
        boolean readFlag = false;
        try {
            store = RecordStore.openRecordStore("IQL0006", true);
            if (store.getNumRecords() > 1) {                    // Si hay más de un registro, se borra el almacén
                RecordStore.deleteRecordStore("IQL0006");
                saveRecord();
                return;
            } else {
                records = store.enumerateRecords(null, null, false);    // Se recibe el registro de id
                recordId = records.nextRecordId();

                ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(recordId));
                DataInputStream dais = new DataInputStream(bais);
                try {
                    externalRecord = dais.readUTF();
                    readFlag = true;
                } catch (EOFException eof) {
                    store.closeRecordStore();
                }
                if (readFlag == true) {
                    int index = 0;
                    int start;
                    String part1;
                    String part2;
                    String part3;

                    index = externalRecord.indexOf(";");            // Parse de los parametros del registro en la serie "parte1;parte2;parte3;"
                    part1 = externalRecord.substring(0, index);
                    start = index + 1;
                    index = externalRecord.indexOf(";", start);
                    part2 = externalRecord.substring(start, index);
                    start = index + 1;
                    index = externalRecord.indexOf(";", start);
                    part3 = externalRecord.substring(start, index);

                    publicKey = Integer.parseInt(part1);    // Conversión del tipo de datos
                    registered = Integer.parseInt(part2);
                    usageCount = Integer.parseInt(part3);
                }
            }
        } catch (Exception e) {
            saveRecord();
        }
    }

    public static void register(String key) {           // Función de registro de programa por medio del código proveido por el proprietario
        int secretKey = (publicKey >> 4) - (publicKey >> 6) + (publicKey >> 8);  // Se calcula código de registro hacia la llave pública

        if (Integer.toString(secretKey).compareTo(key) == 0) {                  // Si los dos números son iguales, la llave es correcta
            registered = 1;
            saveRecord();
        } else {                                                                // De lo contrario, el registro no sucedió
            registered = -1;
        }
    }
}

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RmsStore {                                 // Almacén de n valores de texto, uno por registro
    private RecordStore store;
    private int size;

    public void open(String name, int n) throws RecordStoreException {  // Abre (o crea) el almacén con n valores, "-1" si no se guardó nada
        store = RecordStore.openRecordStore(name, true);
        size = n;
        while (store.getNumRecords() < size) {
            store.addRecord("-1".getBytes(), 0, 2);
        }
    }

    public Vector read() throws RecordStoreException {                  // Devuelve los n valores guardados
        Vector v = new Vector();
        for (int i = 1; i <= size; i++) {
            v.addElement(new String(store.getRecord(i)));
        }
        return v;
    }

    public void write(Vector v) throws RecordStoreException {           // Guarda los valores de v en lugar de los anteriores
        for (int i = 1; i <= size; i++) {
            byte[] data = v.elementAt(i - 1).toString().getBytes();
            store.setRecord(i, data, 0, data.length);
        }
    }

    public void close() {                                               // Cierra el almacén
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}

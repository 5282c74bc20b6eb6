/*
 * Holds only a constructor that hands the adapter to EsysBaseDatabaseTable.
 */
package app.cytelin.com.bluedanble.database;

public class MeasurementValueTable extends EsysBaseDatabaseTable {

    public MeasurementValueTable(DataBaseAdapter dbAdapter){

        super(dbAdapter);
    }

}

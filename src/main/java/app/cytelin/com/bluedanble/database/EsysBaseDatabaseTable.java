/*
 * Gives every table subclass one shared DataBaseAdapter through the protected dbAdapter field,
 * which is stored unchecked.
 */
package app.cytelin.com.bluedanble.database;

/**
 * Basisklasse der Tabellen: hält den DataBaseAdapter, über den die Tabellen lesen und schreiben.
 */
public class EsysBaseDatabaseTable {

    protected DataBaseAdapter dbAdapter;

    public EsysBaseDatabaseTable(DataBaseAdapter dbAdapter) {
        this.dbAdapter = dbAdapter;
    }
}

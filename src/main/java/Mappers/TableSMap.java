package Mappers;

/** Where a table's data lives, as DT_1001 tells it. */
public class TableSMap {
    /**
     * Each field starts as an empty string, not null, until filled.
     */
    public String DataType = "";
    public String FilePath = "";
    public String tableID = "";
    public String newSql = "";
}

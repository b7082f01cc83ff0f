/*
 * Holds one locker file record and fills it from a JDBC row, from a FastShareFileEx, or from the
 * tab-separated text that toString writes, with simpleframework XML attributes on every field for
 * serialization. Each filling constructor reads the twelve stored fields, then calls
 * initProductName, and sets validData last, so validData stays false when reading stops part way.
 * The no-argument constructor leaves everything at defaults. The text constructor and toString
 * share DELIMITER and the same field order, so a change to one must be made in the other.
 */
package com.wellarel.commons.fastlocker;

import com.wellarel.api.service.fastshare.xml.FastShareFileEx;
import com.wellarel.commons.dictionary.Sport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Date;

import org.simpleframework.xml.Attribute;

/**
 * Cloning through Object.clone gives a shallow copy: the two Date fields are shared with the
 * original, so mutating a Date through one object shows in the other.
 */
public class FastLockerFileInfo implements Cloneable {
    
    @Attribute
    private int userFileId;
    
    @Attribute(required = false)
    private String userId;
    
    @Attribute(required = false)
    private String fileName;
    
    @Attribute(required = false)
    private String fileId;
    
    @Attribute(required = false)
    private int productId;
    
    /**
     * In the JDBC and FastShareFileEx constructors this holds a Sport ordinal, so reordering the
     * Sport constants changes which sport a stored id means.
     */
    @Attribute(required = false)
    private int sportId;
    
    @Attribute(required = false)
    private Date dateCreated;
    
    @Attribute(required = false)
    private String fileDescription;
    
    @Attribute(required = false)
    private int userFileHistoryId;
    
    @Attribute(required = false)
    private String seatActivationId;
    
    @Attribute(required = false)
    private Date lastUpdate;
    
    @Attribute(required = false)
    private String historyNote;
    
    // Derived from productId.
    @Attribute(required = false)
    private String productName;

    // Set once all fields were read successfully.
    @Attribute(required = false)
    private boolean validData = false;
    
    public FastLockerFileInfo() {
    }
    
    /**
     * Reads the current row of result, so the caller must have positioned the cursor. An
     * SQLException is swallowed, which leaves the fields read so far set and validData false.
     */
    public FastLockerFileInfo(ResultSet result) {
        try {
            userFileId = result.getInt("userFileId");
            userId = result.getString("userId");
            fileName = result.getString("fileName");
            fileId = result.getString("fileUniqueId");
            productId = result.getInt("productId");
            // A non-null "sport" column wins over "sportId". Its upper-cased name must match a
            // Sport constant, because an IllegalArgumentException from valueOf is not caught here.
            if (result.getString("sport") != null) {
                // Sport given by name
                sportId = Sport.valueOf(result.getString("sport").toUpperCase()).ordinal(); 
            } else {
                // Sport given by id
                sportId = result.getInt("sportId");
            }
            // Timestamps are copied into plain Date values through their millisecond time.
            dateCreated = new Date(result.getTimestamp("dateCreated").getTime());
            fileDescription = result.getString("fileDescription");
            userFileHistoryId = result.getInt("LastHistoryId");
            seatActivationId = result.getString("LastHistoryActivationId");
            lastUpdate = new Date(result.getTimestamp("LastHistoryDate").getTime());
            historyNote = result.getString("LastHistoryNote");
            initProductName();
            validData = true;
        } catch (SQLException e) {            
        }
    }
    
    /**
     * Only ids 1 and 2 get a name. For any other id productName is left as it was, which is null
     * for a fresh object.
     */
    private void initProductName() {
        if (productId != 1 && productId != 2) return;
       
        productName = (productId == 1) ? "FastDraw" : "FastScout";
    }
    
    public FastLockerFileInfo(FastShareFileEx fastShareInfo, int productId) {
        userFileId = fastShareInfo.getId();
        userId = fastShareInfo.getUserId();
        fileName = fastShareInfo.getDescription();
        fileId = fastShareInfo.getFileUniqueId();
        this.productId = productId;
        sportId = fastShareInfo.getSport().ordinal();
        // getDateAdded is taken as epoch milliseconds, while getLastShareDate on the next lines is
        // taken as epoch seconds. A null last share date gives a null lastUpdate.
        dateCreated = new Date(fastShareInfo.getDateAdded());
        fileDescription = fastShareInfo.getComment();
        userFileHistoryId = fastShareInfo.getHistoryId();
        seatActivationId = fastShareInfo.getVersionActivationId();
        lastUpdate = (fastShareInfo.getLastShareDate() == null) ? null: 
            Date.from(Instant.ofEpochSecond(fastShareInfo.getLastShareDate().longValue())); 
        historyNote = fastShareInfo.getHistoryNote();
        initProductName();
        validData = true;
    }
    
    
    /**
     * An empty string returns at once, with validData false and all fields at defaults. String
     * fields come back exactly as written, so a null string written as "null" reads back as the
     * four-letter string "null" rather than null. Only lastUpdate turns "null" back into null.
     */
    public FastLockerFileInfo(String result) {
        if (result.length() <= 0) return;

        // Parse tab delimited result
        try {
            // The limit -1 keeps trailing empty fields, so a record whose last fields are empty
            // still has all its tokens; a short record ends in IndexOutOfBoundsException.
            String[] tokens = result.split(DELIMITER, -1);
            // Example: "7\tu1\tf.dat\tabc\t2\t3\t1000\td\t5\ts\tnull\tn\t" splits into thirteen
            // tokens, and the last one is empty from the trailing tab and is ignored. This gives
            // userFileId 7, productId 2, dateCreated at 1000 ms and a null lastUpdate.
            userFileId = Integer.parseInt(tokens[0]);
            userId = tokens[1];
            fileName = tokens[2];
            fileId = tokens[3];
            productId = Integer.parseInt(tokens[4]);
            sportId = Integer.parseInt(tokens[5]);
            // Dates are read as epoch milliseconds, matching what toString writes ("null" for no
            // last update).
            dateCreated = new Date(Long.parseLong(tokens[6]));
            fileDescription = tokens[7];
            userFileHistoryId = Integer.parseInt(tokens[8]);
            seatActivationId = tokens[9];
            lastUpdate = "null".equals(tokens[10]) ? null : new Date(Long.parseLong(tokens[10]));
            historyNote = tokens[11];
            initProductName();
            validData = true;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {            
        }
    }
    
    public int getUserFileId() {
        return userFileId;
    }
    
    public void setUserFileId(int userFileId) {
        this.userFileId = userFileId;
    }
    
    public String getUserId() {
        return userId;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFileName() {
        return fileName;
    }
    
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileId() {
        return fileId;
    }
    
    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public int getProductId() {
        return productId;
    }
    
    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getSportId() {
        return sportId;
    }
    
    public void setSportId(int sportId) {
        this.sportId = sportId;
    }

    public Date getDateCreated() {
        return dateCreated;
    }
    
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getFileDescription() {
        return fileDescription;
    }
    
    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }
    
    public int getUserFileHistoryId() {
        return userFileHistoryId;
    }
    
    public void setUserFileHistoryId(int userFileHistoryId) {
        this.userFileHistoryId = userFileHistoryId;
    }
    
    public String getSeatActivationId() {
        return seatActivationId;
    }
    
    public void setSeatActivationId(String seatActivationId) {
        this.seatActivationId = seatActivationId;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }
    
    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
    
    public String getHistoryNote() {
        return historyNote;
    }
    
    public void setHistoryNote(String historyNote) {
        this.historyNote = historyNote;
    }
    
    public String getProductName() {
        return productName;
    }
    
    public void setProductName(String productName) {
        this.productName = productName;
    }
    
    public boolean isValidData() {
        return validData;
    }
    
    public void setValidData(boolean validData) {
        this.validData = validData;
    }
    
    /**
     * Writes the twelve fields tab-separated in the order the String constructor reads them, plus
     * a trailing tab. Null strings and a null last update come out as "null", and a null dateCreated
     * throws NullPointerException.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(userFileId).append(DELIMITER);
        builder.append(userId).append(DELIMITER);
        builder.append(fileName).append(DELIMITER);
        builder.append(fileId).append(DELIMITER);
        builder.append(productId).append(DELIMITER);
        builder.append(sportId).append(DELIMITER);
        builder.append(dateCreated.getTime()).append(DELIMITER);
        builder.append(fileDescription).append(DELIMITER);
        builder.append(userFileHistoryId).append(DELIMITER);
        builder.append(seatActivationId).append(DELIMITER);
        builder.append(lastUpdate == null ? null : lastUpdate.getTime()).append(DELIMITER);
        builder.append(historyNote).append(DELIMITER);
        return builder.toString();
    }
    
    /**
     * Object.clone copies the fields one by one. Because the class implements Cloneable, the catch
     * branch that returns null is not reached through this class itself.
     */
    @Override
    public FastLockerFileInfo clone() {
        try {
            return (FastLockerFileInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

   
    /**
     * Both toString and the text constructor use this. A tab inside a string field would shift
     * every later token when the text is read back.
     */
    private static final String DELIMITER = "\t";
}

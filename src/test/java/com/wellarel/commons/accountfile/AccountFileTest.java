/*
 * Builds an AccountFile from a type index and a sport index, then checks the resolved enums, the
 * latest version's link back to its file and both text forms.
 */
package com.wellarel.commons.accountfile;

import static org.junit.jupiter.api.Assertions.*;

import com.wellarel.commons.dictionary.Sport;
import java.util.Date;
import org.junit.jupiter.api.Test;

class AccountFileTest {

    @Test
    void accountFileOfSportAndTypeByIndex() {
        AccountFile file = new AccountFile(4, "Offense", AccountFile.AccountFileType.getByIndex(2),
                Sport.getByIndex(1), new Date(0), "plays", "offense", "sf-1");
        file.setMostRecentVersion(9, null, "coach", "first", "offense_9.fdp");
        assertEquals(AccountFile.AccountFileType.FASTDRAW_TEMPLATE, file.getFileType());
        assertEquals(Sport.BASKETBALL, file.getSport());
        assertSame(file, file.getMostRecentVersion().getAccountFile());
        // The null second argument of setMostRecentVersion shows as the text null, between the
        // file name and the user fields.
        assertTrue(file.toString().endsWith("\tBasketball\toffense_9.fdp\tnull\tcoach\tfirst"));
        // The title joins the name and the seventh constructor argument with a colon, then adds
        // the type in brackets and a trailing space.
        assertEquals("Offense:offense (FASTDRAW_TEMPLATE) ", file.getTitleMsg());
    }
}

package app.cytelin.com.bluedanble.datatypes;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Mapping für Typ-abhängige (bzw. Komponente abhängige) GUI-Elemente.
 */
public class LoggerTypeGUIMappings {

    /**
     * Liefert, falls vorhanden, das kleine Icon des Logger-Types zurück
     * @param loggerType loggertyp von dem man das Symbol braucht
     * @param resources Resources zur Darstellung, sind die null, ist das Resultat null
     * @return Icon
     */
    public static Drawable getSmallIcon(LoggerType loggerType, Resources resources) {
        // -1 stands for no icon. With null resources the logger type is not asked and the result
        // is null.
        int smallIconResource = -1;
        if (resources != null) {
            smallIconResource = loggerType.getSmallIconResource();
        }
        Drawable smallIcon = null;
        if (smallIconResource != -1) {
            smallIcon = resources.getDrawable(smallIconResource);
        }
        return smallIcon;
    }

    /**
     * "-" when resources are null or the logger type has no range text (-1).
     */
    public static String getMessbereichText(LoggerType loggerType, Resources resources) {
        String result = "-";
        if (resources != null) {
            int messbereichText = loggerType.getGUIMessbreicheText();
            if (messbereichText != -1) {
                result = resources.getString(messbereichText);
            }
        }
        return result;
    }
}

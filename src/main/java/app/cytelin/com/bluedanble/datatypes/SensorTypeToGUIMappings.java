/*
 * Maps each SensorType to what the user interface shows for it: a localized name, chart and
 * indicator colors, a unit string, and selector or icon drawables. Every method is static and
 * switches on the type. Most methods take Android Resources and return a default when it is null,
 * such as the enum name, Color.MAGENTA or a null drawable.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import app.cytelin.com.bluedanble.R;

public class SensorTypeToGUIMappings
{
    /**
     * Every constant has a case, so with resources the result is always a localized string. With
     * null resources the enum constant's name is returned, such as TEMP.
     */
    public static String GetGuiName(SensorType typeToConvert, Resources resources) {
        if(resources != null)
        {
            switch (typeToConvert)
            {
                case NONE:
                    return resources.getString(R.string.sensortype_gui_string_none);
                case TEMP:
                    return resources.getString(R.string.sensortype_gui_string_temp);
                case HUMIDITY:
                    return resources.getString(R.string.sensortype_gui_string_humidity);
                case PRESSURE:
                    return resources.getString(R.string.sensortype_gui_string_pressure);
                case VOLT:
                    return resources.getString(R.string.sensortype_gui_string_volt);
                case SHOCK:
                    return resources.getString(R.string.sensortype_gui_string_shock);
                case IMPULS:
                    return resources.getString(R.string.sensortype_gui_string_impuls);
                case VIBRATION:
                    return resources.getString(R.string.sensortype_gui_string_vibration);
                case AXL:
                    return resources.getString(R.string.sensortype_gui_string_axl);
                case MOTION:
                    return resources.getString(R.string.sensortype_gui_string_motion);
                case SONA:
                    return resources.getString(R.string.sensortype_gui_string_sona);
            }
        }

        return typeToConvert.toString();
    }

    //geht davon aus, dass der txt String schon geupper case ist. Es soll nur auf das Vorhandesnin von A oder V geprüft werden.
    //Momentat nurn Spezialfall für Spannung.
    public static String GetGuiName(SensorType typeToConvert, Resources resources,
            String txt4Scanning)
    {
        // Only VOLT is refined by the text. V is checked before A, so a text holding both, such as
        // 12V 2A, gives the volt name, while a text with neither gives the enum name VOLT. Because
        // contains is case-sensitive, a lower-case v or a does not match.
        if (typeToConvert == SensorType.VOLT && txt4Scanning != null)
        {
            if (txt4Scanning.contains("V"))
            {
                return resources.getString(R.string.sensortype_gui_string_volt);
            }
            else if (txt4Scanning.contains("A"))
            {
                return resources.getString(R.string.sensortype_gui_string_ampere);
            }
            else
            {
                return typeToConvert.toString();
            }
        }
        else
        {
            // Any other type, or VOLT with null text, uses the two-argument mapping.
            return GetGuiName(typeToConvert, resources);
        }
    }


    /**
     * @param type - welcher SensorType ist gefragt
     * @return Farbwert des guis oder Color.MAGENTA, wenn keine Zuordnung möglich ist
     */
    public static int GetGuiColor(SensorType type, Resources resources)
    {
        // Stays MAGENTA only when resources are null, since every constant sets a color in the
        // switch.
        int colorResult = Color.MAGENTA; //nur bei debugging so.

        if(resources != null)
        {
            switch (type)
            {
                case NONE:
                    // NONE uses the platform BLACK constant rather than a resource color.
                    colorResult = Color.BLACK;
                    break;
                case AXL:
                    colorResult = resources.getColor(R.color.AxlChartColor);
                    break;
                case TEMP:
                    colorResult = resources.getColor(R.color.TempChartColor);
                    break;
                case HUMIDITY:
                    colorResult = resources.getColor(R.color.MoistureChartColor);
                    break;
                case MOTION:
                case IMPULS:
                case PRESSURE:
                case SHOCK:
                case VIBRATION:
                case VOLT:
                    colorResult = resources.getColor(R.color.ColorPrimary);
                    break;
                case SONA:
                    colorResult = resources.getColor(R.color.SonaChartColor);
                    break;
            }
        }

        return colorResult;
    }


    /**
     * Needs no Resources. Only TEMP, HUMIDITY, AXL and SONA get a unit; NONE and the six other
     * types return an empty string, so VOLT, for example, yields no unit text.
     */
    public static String GetUnitText(SensorType type)
    {
        String unitResult = "";

        switch(type)
        {
            case NONE:
                unitResult = "";
                break;
            case TEMP:
                unitResult = "°C";
                break;
            case HUMIDITY:
                unitResult = "%";
                break;
            case MOTION:
                break;
            case IMPULS:
                break;
            case PRESSURE:
                break;
            case SHOCK:
                break;
            case VIBRATION:
                break;
            case VOLT:
                break;
            case AXL:
                unitResult = "g";
                break;
            case SONA:
                unitResult = "cm";
                break;
        }

        return unitResult;
    }


    public static Drawable GetTypeSelectorDrawable(SensorType type, Resources resources)
    {
        // Minus one marks that no drawable was chosen. It stays so only when resources are null,
        // since every constant sets an id, and then null is returned.
        int id = -1;

        if(resources != null)
        {
            switch (type)
            {
                case NONE:
                    id = R.drawable.logger_layout_selector;
                    break;
                case AXL:
                    id = R.drawable.logger_layout_selector_axl;
                    break;
                case TEMP:
                    id = R.drawable.logger_layout_selector_temp;
                    break;
                case HUMIDITY:
                    id = R.drawable.logger_layout_selector_moisture;
                    break;
                case MOTION:
                case IMPULS:
                case PRESSURE:
                case SHOCK:
                case VIBRATION:
                case VOLT:
                    id = R.drawable.logger_layout_selector;
                    break;
                case SONA:
                    // SONA shares the moisture selector drawable with HUMIDITY.
                    id = R.drawable.logger_layout_selector_moisture; //TODO Bild erzeugen
                    break;
            }
        }

        Drawable result = null;

        if(id != -1)
        {
            result = resources.getDrawable(id);
        }

        return result;
    }


    //TODO ggf. beide Methoden zusammen führen
    public static Drawable GetTypeIconDrawable(SensorType type, Resources resources)
    {
        // Only TEMP, HUMIDITY, AXL and SONA set an icon id. Every other type, or null resources,
        // leaves minus one and the method returns null, so callers must handle a missing icon.
        int id = -1;

        if(resources != null)
        {
            switch (type)
            {
                case TEMP:
                    id = R.drawable.temp_white;
                    break;
                case HUMIDITY:
                    id = R.drawable.feuchte_white;
                    break;
                case AXL:
                    id = R.drawable.axl_white;
                    break;
                case SONA:
                    id = R.drawable.sona_white;
                    break;
            }
        }

        Drawable result = null;

        if(id != -1)
        {
            result = resources.getDrawable(id);
        }

        return result;
    }


    /**
     * Same mapping as GetGuiColor, except that NONE and the six plain types use the darkest
     * primary color from resources instead of BLACK and ColorPrimary.
     */
    public static int GetGuiDataPointIndicatorColor(SensorType type, Resources resources)
    {
        int colorResult = Color.MAGENTA; //nur bei debugging so.

        if(resources != null)
        {
            switch (type)
            {
                case NONE:
                    colorResult = resources.getColor(R.color.ColorPrimaryDarkest);
                    break;
                case AXL:
                    colorResult = resources.getColor(R.color.AxlChartColor);
                    break;
                case TEMP:
                    colorResult = resources.getColor(R.color.TempChartColor);
                    break;
                case HUMIDITY:
                    colorResult = resources.getColor(R.color.MoistureChartColor);
                    break;
                case MOTION:
                case IMPULS:
                case PRESSURE:
                case SHOCK:
                case VIBRATION:
                case VOLT:
                    colorResult = resources.getColor(R.color.ColorPrimaryDarkest);
                    break;
                case SONA:
                    colorResult = resources.getColor(R.color.SonaChartColor);
                    break;
            }
        }

        return colorResult;
    }
}

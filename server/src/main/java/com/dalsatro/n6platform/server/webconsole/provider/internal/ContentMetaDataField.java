/*
 * Turns one content field and its optional Field annotation into a map of display attributes for
 * the web console. The name and declared type come from the inherited member state. The annotation
 * adds caption, width, image path, details settings, flags and template. With no annotation, only
 * memberType, name and type are written.
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;

import java.util.HashMap;
import java.util.Map;

public class ContentMetaDataField extends ContentMetaDataMember
{
    private final Field fieldAnnotation;

    public ContentMetaDataField(String name, Field fieldAnnotation, String type)
    {
        super(name, type);
        this.fieldAnnotation = fieldAnnotation;
    }

    public Map<String, Object> jsonObjectAsMap()
    {
        Map<String, Object> map = new HashMap<>();
        map.put("memberType", "Field");
        map.put("name", name);
        // The annotation's format value overrides the declared type unless it is DEFAULT_FORMAT; a
        // null annotation always keeps the declared type.
        map.put("type", fieldAnnotation != null && fieldAnnotation.format() != Format.DEFAULT_FORMAT ? fieldAnnotation.format().getValue() : type);
        if(fieldAnnotation != null)
        {
            // Boolean options are written only when true, so a missing key stands for false.
            if(fieldAnnotation.hidden())
            {
                map.put("hidden", fieldAnnotation.hidden());
            }
            addStringParameter(map, "caption", fieldAnnotation.caption());
            // A width of zero or less counts as unset and is left out.
            if(fieldAnnotation.width() > 0)
            {
                map.put("width", fieldAnnotation.width());
            }
            addStringParameter(map, "imagePath", fieldAnnotation.imagePath());
            addStringParameter(map, "detailsContentType", fieldAnnotation.detailsContentType());
            addStringParameter(map, "detailsTitleMember", fieldAnnotation.detailsTitleMember());
            if(fieldAnnotation.suppressBlink())
            {
                map.put("suppressBlink", fieldAnnotation.suppressBlink());
            }
            if(fieldAnnotation.collapse())
            {
                map.put("collapse", true);
            }
            if(!fieldAnnotation.template().isEmpty())
            {
                map.put("template", fieldAnnotation.template());
            }
        }
        return map;
    }
}

package com.zoho.instrument;

import com.zoho.instrument.sql.SQLCall;

import java.util.Map;

/**
 * The fixed code of each Call class, written as a call's type.
 */
public class ObjectMapper {
    private static final Map<Class<?>, Integer> codes = Map.of(SQLCall.class, 1);

    public static int getCodeForClass(Class<?> callClass) {
        return codes.get(callClass);
    }
}

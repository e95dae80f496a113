/*
 * Pushdown parser that turns lexer tokens into nested HashMap and ArrayList values. Two deques
 * move in step: statusStack holds the state of each open container or pending key, and valueStack
 * holds the container being filled or the key waiting for its value. parse reads one token per
 * loop and passes it, based on the current status, to a helper that changes the stacks and returns
 * the next status. Once the outermost value is complete, only end of input is accepted. The code's
 * comments name the token types: 0 value, 1 '{', 2 '}', 3 '[', 4 ']', 5 comma, 6 colon.
 */
package com.dalsatro.n6platform.util.json;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class Parser {
    static final int S_INIT = 0;
    static final int S_IN_FINISHED_VALUE = 1;// string,number,boolean,null
    static final int S_IN_OBJECT = 2;
    static final int S_IN_ARRAY = 3;
    /**
     * Inside an object after a key string; the key sits on top of valueStack until its value
     * arrives.
     */
    static final int S_PASSED_PAIR_KEY = 4;
    /**
     * Helpers return this state for a token that is not allowed where it appears; the next token
     * then reaches the default branch and throws.
     */
    static final int S_IN_ERROR = -1;

    private Parser() {
    }

    /**
     * Used after an inner container or a key is popped, to resume the state of the enclosing
     * object or array.
     */
    private static int peekStatus(Deque<Integer> statusStack) {
        assert !statusStack.isEmpty();
        return statusStack.peekFirst();
    }

    /**
     * @param in input source
     * @return Instance of HashMap, ArrayList, primitives, or null
     * @throws JSONParserException
     */
    public static Object parse(CharReader in) {
        Deque<Integer> statusStack = new LinkedList<>();
        Deque<Object> valueStack = new LinkedList<>();
        Yylex lexer = new Yylex(in);
        int status = S_INIT;

        Yytoken token = null;

        do {
            token = lexer.yylex();

            // token type -1 marks the end of input
            if (token == null) {
                token = new Yytoken(-1, null);
            }

            switch (status) {
                case S_INIT:
                    status = parseInit(statusStack, valueStack, token);
                    break;
                case S_IN_FINISHED_VALUE:
                    // At this point valueStack holds exactly the result. Any further token, such
                    // as in "1 2" or "{} x", is rejected.
                    if (token.type == -1)
                        return valueStack.removeFirst();
                    else
                        throw new JSONParserException("Invalid Json.");
                case S_IN_OBJECT:
                    status = parseInObject(statusStack, valueStack, token, status);
                    break;
                case S_IN_ARRAY:
                    status = parseInArray(statusStack, valueStack, token, status);
                    break;
                case S_PASSED_PAIR_KEY:
                    status = parsePassedPairKey(statusStack, valueStack, token, status);
                    break;
                default:
                    throw new JSONParserException("Invalid JSON.");
            }

        } while (token.type != -1);

        // Reached when input ends before a value is complete, as in empty input or "[1,2". The end
        // token either becomes S_IN_ERROR or is ignored, and then the loop stops.
        throw new JSONParserException("Invalid JSON.");
    }

    /**
     * The first token picks the top-level shape: a scalar finishes at once, and a bracket opens
     * the root container. Any other token is an error.
     */
    private static int parseInit(Deque<Integer> statusStack, Deque<Object> valueStack, Yytoken token) {
        int status;
        switch (token.type) {
            case 0: // value
                status = S_IN_FINISHED_VALUE;
                statusStack.addFirst(status);
                valueStack.addFirst(token.value);
                break;
            case 1: // left brace
                status = S_IN_OBJECT;
                statusStack.addFirst(status);
                valueStack.addFirst(new HashMap<String, Object>());
                break;
            case 3: // left square bracket
                status = S_IN_ARRAY;
                statusStack.addFirst(status);
                valueStack.addFirst(new ArrayList<Object>());
                break;
            default:
                status = S_IN_ERROR;
                break;
        }
        return status;
    }

    private static int parseInArray(Deque<Integer> statusStack, Deque<Object> valueStack, Yytoken token, int status) {
        switch (token.type) {
            case 0: { // value
                @SuppressWarnings("unchecked")
                List<Object> val = (List<Object>) valueStack.peekFirst();
                val.add(token.value);
                break;
            }
            case 4: { // right square bracket
                // The array was added to its parent when it was opened, so closing it only pops
                // it. Trace of "[[1]]": the outer list A is pushed; the inner list B is added to A
                // and pushed; 1 goes into B; the first ']' pops B (size 2); the second ']' leaves
                // A on the stack (size 1) as the result.
                if (valueStack.size() > 1) {
                    statusStack.removeFirst();
                    valueStack.removeFirst();
                    status = peekStatus(statusStack);
                } else {
                    status = S_IN_FINISHED_VALUE;
                }
                break;
            }
            case 1: { // left brace
                @SuppressWarnings("unchecked")
                List<Object> val = (List<Object>) valueStack.peekFirst();
                Map<String, Object> newObject = new HashMap<>();
                val.add(newObject);
                status = S_IN_OBJECT;
                statusStack.addFirst(status);
                valueStack.addFirst(newObject);
                break;
            }
            case 3: { // left square bracket
                @SuppressWarnings("unchecked")
                List<Object> val = (List<Object>) valueStack.peekFirst();
                List<Object> newArray = new ArrayList<>();
                val.add(newArray);
                status = S_IN_ARRAY;
                statusStack.addFirst(status);
                valueStack.addFirst(newArray);
                break;
            }
            // A comma changes no state; each value token is appended as it arrives.
            case 5: // comma
                break;
            default:
                status = S_IN_ERROR;
                break;
        }
        return status;
    }

    private static int parseInObject(Deque<Integer> statusStack, Deque<Object> valueStack, Yytoken token, int status) {
        switch (token.type) {
            case 0: // value
                // Only a string can act as a key. It is pushed above the map with its own status
                // so that the next value knows where to go.
                if (token.value instanceof String) {
                    String key = (String) token.value;
                    valueStack.addFirst(key);
                    status = S_PASSED_PAIR_KEY;
                    statusStack.addFirst(status);
                } else {
                    status = S_IN_ERROR;
                }
                break;
            case 2: // right brace
                // Same closing rule as for arrays: the map is popped only when a parent exists,
                // and the outermost map stays on the stack as the result.
                if (valueStack.size() > 1) {
                    statusStack.removeFirst();
                    valueStack.removeFirst();
                    status = peekStatus(statusStack);
                } else {
                    status = S_IN_FINISHED_VALUE;
                }
                break;
            case 5: // comma
                break;
            default:
                status = S_IN_ERROR;
                break;
        }
        return status;
    }

    /**
     * Handles the token after a key. A value, '{' or '[' pops the key and its status, then stores
     * the value or the new container in the map beneath.
     */
    private static int parsePassedPairKey(Deque<Integer> statusStack, Deque<Object> valueStack, Yytoken token, int status) {
        switch (token.type) {
            case 0: { // value
                statusStack.removeFirst();
                String key = (String) valueStack.removeFirst();
                @SuppressWarnings("unchecked")
                Map<String, Object> parent = (Map<String, Object>) valueStack.peekFirst();
                // put replaces any earlier entry, so {"a":1,"a":2} yields {a=2}. The status then
                // returns to the enclosing object's S_IN_OBJECT.
                parent.put(key, token.value);
                status = peekStatus(statusStack);
                break;
            }
            case 1: { // left brace
                // Because the key and its status are removed before the child is pushed, closing
                // the child brings peekStatus back to the enclosing object.
                statusStack.removeFirst();
                String key = (String) valueStack.removeFirst();
                @SuppressWarnings("unchecked")
                Map<String, Object> parent = (Map<String, Object>) valueStack.peekFirst();
                Map<String, Object> newObject = new HashMap<>();
                parent.put(key, newObject);
                status = S_IN_OBJECT;
                statusStack.addFirst(status);
                valueStack.addFirst(newObject);
                break;
            }
            case 3: { // left square bracket
                statusStack.removeFirst();
                String key = (String) valueStack.removeFirst();
                @SuppressWarnings("unchecked")
                Map<String, Object> parent = (Map<String, Object>) valueStack.peekFirst();
                List<Object> newArray = new ArrayList<>();
                parent.put(key, newArray);
                status = S_IN_ARRAY;
                statusStack.addFirst(status);
                valueStack.addFirst(newArray);
                break;
            }
            // The colon changes no state; the key stays pending until a value or container token
            // arrives.
            case 6: // colon
                break;
            default:
                status = S_IN_ERROR;
                break;
        }
        return status;
    }
}

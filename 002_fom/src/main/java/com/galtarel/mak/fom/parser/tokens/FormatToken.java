/*
 * Format token that gathers list-name, line-type and line-name children under a single SCHEMA_INFO
 * child.
 */
package com.galtarel.mak.fom.parser.tokens;

public class FormatToken extends Token {
    public void addChild (Token token) throws IllegalChildException {
        Token info;
        switch (token.getType()) {
        case TokenDef.LIST_NAME:
        case TokenDef.LINE_TYPE:
        case TokenDef.LINE_NAME:
            info = getChildType(TokenDef.SCHEMA_INFO);
            if (info == null) {
                // It is created on first need with line -1 and added through the default branch,
                // so later schema children find it.
                info = Token.create(TokenDef.SCHEMA_INFO, -1);
                addChild(info);
            }
            info.addChild(token);
            break;
        default:
            super.addChild(token);
            break;
        }
    }
}

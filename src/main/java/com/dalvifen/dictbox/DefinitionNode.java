/*
 * Holds a definition with optional child definitions and renders them as one HTML string.
 */
package com.dalvifen.dictbox;

import java.util.List;

public class DefinitionNode {
    public  String body;
    public  String title;
    public  BaseDict source;
    List<DefinitionNode> children;
    public String getHtmlContent() {
        String content = body;
        if(children != null) {
            for(DefinitionNode node:children) {
                // Each child adds its title in an h3, then its body, then a line break.
                content += String.format("<h3>%s</h3>%s<br/>", node.title, node.body);
            }
        }
        return content;
    }
}

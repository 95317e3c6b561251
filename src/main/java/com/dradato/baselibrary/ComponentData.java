/*
 * Keeps the current component's XML node, template id, instance id, name and parser in one
 * process-wide place. getInstance lazily creates a single object. Because every field is static,
 * setComponentData overwrites the values seen through any instance, and the getters return null
 * until it has been called.
 */
package com.dradato.baselibrary;

import org.dom4j.Node;

public class ComponentData {

	private static Node 	componentNode;
    private static XMLParser xmlParser;
	private static String 	templateId ,instanceId,compName;

    private static ComponentData currentInstance;
    private static final long serialVersionUID = 1L;

    /**
     * Creates the object on the first call and returns the same one afterwards.
     */
    public static ComponentData getInstance() {
        if (currentInstance == null) {
            //if instance is null, initialize
            currentInstance = new ComponentData();
        }

        return currentInstance;
    }
	
	/**
	 * The this. qualifiers write static fields, so each call replaces whatever an earlier call
	 * stored.
	 */
	public void setComponentData(Node componentNode, String templateId ,String instanceId ,String compName,XMLParser xmlParser) {
		this.componentNode 		= componentNode;
		this.templateId 	= templateId;
		this.instanceId 	= instanceId;
		this.compName 		= compName;
        this.xmlParser      = xmlParser;

    }
	
	public Node getComponentNode() {
		return componentNode;
	}
	
	public String getTemplateID() {
		return templateId;
	}
	
	public String getInstanceID() {
		return this.instanceId;
	}

	public String getComponentName() {
		return this.compName;
	}

    public XMLParser getXmlParser() {
        return xmlParser;
    }

}

/*
 * A singleton factory that turns JSON into model objects. Each JSON method creates the concrete
 * implementation, lets it populate itself from the JSON, and returns it through its public
 * interface type. The second newElement overload builds an element from an explicit id, name and
 * type instead of JSON.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.prompt.Prompts;
import com.ralrerix.android.model.rw.RWDocModel;

import org.json.JSONObject;

/**
 * @exclude from jamdoc
 */
public class ModelFactory {
	/**
	 * The instance is created eagerly when the class loads, so getInstance only returns it and
	 * never creates one.
	 */
	private static ModelFactory singleton = new ModelFactory();
	
	private ModelFactory() {
		
	}
	
	public static synchronized ModelFactory getInstance() {
		return singleton;
	}

    public RWDocModel newDocModel(JSONObject json) {
        RWDocModelImpl rwm = new RWDocModelImpl();
        rwm.populate(json);
        return rwm;
    }

	public Prompts newPromptList(JSONObject json) {
		final PromptsImpl prompts = new PromptsImpl();
		prompts.populate(json);
		return prompts;
	}

	public Element newElement(JSONObject json) {
		final ElementImpl element = new ElementImpl();
		element.populate(json);
		return element;
	}

	public Element newElement(String id, String name, int type) {
		final ElementImpl element = new ElementImpl();
		element.setElementID(id);
		element.setElementName(name);
		element.setElementType(type);
		return element;
	}
	
	public RWValueObjectDef newValueObjectDef(JSONObject json) {
		RWValueObjectDefImpl nodeDef = new RWValueObjectDefImpl();
		nodeDef.populate(json);
		return nodeDef;
	}
}

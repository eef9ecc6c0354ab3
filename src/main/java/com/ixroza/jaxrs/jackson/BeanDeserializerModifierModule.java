package com.ixroza.jaxrs.jackson;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.Module;
import org.codehaus.jackson.map.deser.BeanDeserializerModifier;
import org.codehaus.jackson.map.module.SimpleModule;

/**
 * Deserializer module using a bean deserializer modifier.
 * 
 *
 */
public class BeanDeserializerModifierModule extends SimpleModule {
	protected BeanDeserializerModifier[] modifiers;
	
	/**
	 * Create a new {@link BeanDeserializerModifierModule} instance.
	 * 
	 * @param modifiers The modifiers to use.
	 */
	public BeanDeserializerModifierModule(BeanDeserializerModifier[] modifiers) {
		super("SOA Software Deserializer Modifier Module", new Version(1, 0, 0, null));
		this.modifiers = modifiers;
	}
	
	/**
	 * Create a new {@link BeanDeserializerModifierModule} instance.
	 * 
	 * @param modifier The modifier to use.
	 */
	public BeanDeserializerModifierModule(BeanDeserializerModifier modifier) {
		this(new BeanDeserializerModifier[] {modifier});
	}
	
    @Override
    public void setupModule(Module.SetupContext context) {
        // The base setup runs first so the registered serializers and deserializers are added as
        // well as the modifiers.
        super.setupModule(context);
        // A null array registers no modifiers; a null entry from the single-modifier constructor
        // is passed on as is.
        if (modifiers != null) {
        	for (BeanDeserializerModifier modifier : modifiers) {
        		context.addBeanDeserializerModifier(modifier);
        	}
        }
    }
}

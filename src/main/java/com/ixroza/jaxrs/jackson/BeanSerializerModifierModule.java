package com.ixroza.jaxrs.jackson;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.Module;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.map.ser.BeanSerializerModifier;

/**
 * Serializer module using a bean serializer modifier.
 * 
 *
 */
public class BeanSerializerModifierModule extends SimpleModule {
	protected BeanSerializerModifier[] modifiers;
	
	/**
	 * Create a new {@link BeanSerializerModifierModule} instance. 
	 * 
	 * @param modifiers The modifiers to use.
	 */
	public BeanSerializerModifierModule(BeanSerializerModifier[] modifiers) {
		super("SOA Software Serializer Modifier Module", new Version(1, 0, 0, null));
		this.modifiers = modifiers;
	}
	
    /**
     * Create a new {@link BeanSerializerModifierModule} instance.
     * 
     * @param modifier The modifier to use.
     */
    public BeanSerializerModifierModule(BeanSerializerModifier modifier) {
		this(new BeanSerializerModifier[] {modifier});
	}
	
	@Override
    public void setupModule(Module.SetupContext context) {
	    // The base setup runs first; a null modifiers array adds nothing.
	    super.setupModule(context);
        if (modifiers != null) {
        	for (BeanSerializerModifier modifier : modifiers) {
        		context.addBeanSerializerModifier(modifier);
        	}
        }
    }
}

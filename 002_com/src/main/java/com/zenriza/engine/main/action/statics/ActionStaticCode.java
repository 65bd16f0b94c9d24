/*
 * Static description of a code action, adding source text, technology, module and an encrypted
 * flag to ActionStatic. The setters register matching variables whose values are read back from
 * these fields, so initDynamic on this class publishes them and builds an ActionCode.
 */
package com.zenriza.engine.main.action.statics;

import com.zenriza.engine.core.common.VariableType;

public class ActionStaticCode extends ActionStatic {
    public ActionStaticCode(SessionStatic session, String name, String id) {
        super(session, name, id);
    }

    /**
     * These initializers run only after the ActionStatic constructor returns, so the three
     * variables do not exist during it; they are registered by the setters below.
     */
    VariableStatic codeVar = new VariableStatic(this,
            VariableType.CORE_ACTION_TXT) {
        @Override
        public String getValue() {
            return ActionStaticCode.this.getActionTxtCode();
        }
    };

    VariableStatic technologyVar = new VariableStatic(this,
            VariableType.CORE_ACTION_TECHNOLOGY) {
        @Override
        public String getValue() {
            return ActionStaticCode.this.getActionTechnology();
        }
    };
    VariableStatic moduleVar = new VariableStatic(this,
            VariableType.CORE_ACTION_MODULE) {
        @Override
        public String getValue() {
            return ActionStaticCode.this.getModule();
        }
    };

    private String actionTxtCode;
    private String technology;

    public String getActionTxtCode() {
        return this.actionTxtCode;
    }

    /**
     * Call by the session parsing step
     *
     * @param nodeValue
     */
    void setActionCode(String nodeValue) {
        this.actionTxtCode = nodeValue;

        // The code variable is registered only for non-null code.
        if (this.actionTxtCode != null) {
            addVariable(this.codeVar);
        }

    }

    /**
     * Call by the session parsing step
     *
     * @param nodeValue
     */
    void setActionTechnology(String nodeValue) {
        this.technology = nodeValue;

        // Registered even when nodeValue is null.
        addVariable(this.technologyVar);
    }

    public String getActionTechnology() {
        return this.technology;
    }

    private String module = null;

    public String getModule() {
        return this.module;
    }

    public void setModule(String module) {
        this.module = module;

        if (this.module != null) {
            addVariable(this.moduleVar);
        }
    }

    @Override
    public void clear() throws Exception {
        // module and encrypted are left as they are; super.clear releases the registered variables
        // and the shared state.
        this.actionTxtCode = null;
        this.technology = null;
        super.clear();
    }

    public boolean isEncrypted(){
        return this.encrypted;
    }

    boolean encrypted = false;
    public void setIsEncrypted(boolean b){
        this.encrypted = b;
    }
}

/*
 * Supplies two rule execution sets to a Spring context from separate XML rule files: one bean is a
 * factory bean configured through setters with class names, a file name and extra properties, and
 * the other parses its file directly with RichXMLFactory.
 */
package com.dalnevan.mrules.demos.spring.ann;

import com.dalnevan.mrules.builder.XmlRuleEngineConfigHolder;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.extensions.spring.AbstractMRulesFactoryBean;
import com.dalnevan.mrules.extensions.spring.MRulesFactoryBean;
import com.dalnevan.mrules.factory.xml.RichXMLFactory;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.util.classloader.ResourceLoader;

import java.io.InputStream;

import org.springframework.context.annotation.Bean;

public class SpringAnnConfig {

    @Bean(name="factRuleEngine")
    public MRulesFactoryBean getFactRuleEngine() throws MConfigurationException {
        MRulesFactoryBean fact = new MRulesFactoryBean();
        fact.setUri("TEST");

        // Both implementations are passed as fully qualified class names, not as instances.
        fact.setFactoryImpl(RichXMLFactory.class.getName());
        fact.setConfigHolderImpl(XmlRuleEngineConfigHolder.class.getName());

        fact.setXmlFile("rules_by_fact.xml");
        // Each AdditionalProperty pairs a key with a value; two such pairs are added to this bean.
        fact.addProperty(new AbstractMRulesFactoryBean.AdditionalProperty("custom_property_1_key","custom_property_1_value"));
        fact.addProperty(new AbstractMRulesFactoryBean.AdditionalProperty("custom_property_2_key","custom_property_2_value"));
        return fact;
    }


    @Bean(name="annRuleEngine")
    public IMRuleExecutionSet getAnnRuleEngine() throws MConfigurationException {
        // load rules
        InputStream xml = ResourceLoader.getResourceAsStream("rules_by_ann.xml");

        // read parses the whole stream, and its result is returned as this bean.
        RichXMLFactory factory = new RichXMLFactory();
        return factory.read(xml);
    }




}

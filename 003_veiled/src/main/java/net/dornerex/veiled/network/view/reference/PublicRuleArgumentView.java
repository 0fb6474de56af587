/*
 * Named rule argument whose value is held as a string and tagged by kind.
 */
package net.dornerex.veiled.network.view.reference;

public record PublicRuleArgumentView(String name,PublicRuleArgumentKind kind,String value){
/**
 * Stores the int as decimal text, e.g. 3 becomes "3", so every kind shares one string field.
 */
public static PublicRuleArgumentView number(String name,int value){return new PublicRuleArgumentView(name,PublicRuleArgumentKind.NUMBER,Integer.toString(value));}
public static PublicRuleArgumentView role(String name,String roleId){return new PublicRuleArgumentView(name,PublicRuleArgumentKind.ROLE,roleId);}
public static PublicRuleArgumentView translation(String name,String key){return new PublicRuleArgumentView(name,PublicRuleArgumentKind.TRANSLATION,key);}}
